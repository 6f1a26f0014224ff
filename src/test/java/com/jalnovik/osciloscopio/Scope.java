package com.jalnovik.osciloscopio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test and start helpers: the stand-in board, the launched app and its main thread. */
final class Scope {
	private Scope() {
	}

	static FT_Device plugIn() {
		return D2xxManager.getInstance(RuntimeEnvironment.getApplication()).plugIn(0x0403, 0x8250);
	}

	static SharedPreferences configuracion() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("configuracion", Context.MODE_PRIVATE);
	}

	/** Starts the launcher activity as Android does. */
	static ActivityController<FtdiModeControl> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(FtdiModeControl.class, intent).setup();
	}

	/** Runs the main thread's queue, where the timers and read threads post, until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		until(done, System.currentTimeMillis() + 5000);
	}

	static void until(BooleanSupplier done, long end) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The board's received bytes as commands: "code:value". */
	static List<String> commands(FT_Device board) {
		byte[] bytes = board.received();
		List<String> commands = new ArrayList<>();
		for (int i = 0; i + 2 < bytes.length; i += 3) {
			commands.add(bytes[i] + ":" + (((bytes[i + 1] & 0xFF) << 8) | (bytes[i + 2] & 0xFF)));
		}
		return commands;
	}

	/** A 207-byte frame: samples at 1..200, timer 3 count at 202..203, overflows at 205. */
	static byte[] frame(int[] samples, int count, int overflows) {
		byte[] frame = new byte[207];
		for (int i = 0; i < samples.length; i++) {
			frame[1 + i] = (byte) samples[i];
		}
		frame[202] = (byte) (count >> 8);
		frame[203] = (byte) count;
		frame[205] = (byte) overflows;
		return frame;
	}
}
