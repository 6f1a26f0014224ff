package com.jalnovik.osciloscopio;

import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start (README), not a test: launches FtdiModeControl in Robolectric as Android
 * launches it, with a stand-in board plugged in that sends the bytes of the file -Dframes names.
 * Once the board is configured it presses Iniciar, runs -Dseconds (5) and prints the screen's
 * texts and the toasts shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		FT_Device board = Scope.plugIn();
		board.send(Files.readAllBytes(Paths.get(System.getProperty("frames"))));
		ActivityController<FtdiModeControl> app = Scope.launch();
		FtdiModeControl activity = app.get();
		Scope.until(() -> ShadowToast.showedToast("Dispositivo Configurado"));
		activity.findViewById(R.id.cmdStart).performClick();
		long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
		Scope.until(() -> System.currentTimeMillis() > end, end + 1000);

		System.out.println("== " + activity.getTitle());
		for (int id : new int[] {R.id.txtFrecuencia, R.id.txtPeriodo, R.id.txtSens, R.id.txtBaseTiempo, R.id.txtFlancoDisparo}) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		System.out.println("== toasts");
		for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
		}
		app.pause().stop().destroy();
	}
}
