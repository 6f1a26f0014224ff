/*
 * Robolectric tests of the scope screen. Each test launches FtdiModeControl, sometimes after
 * plugging a board in, and finds the screen in the details pane. The tests drive the screen
 * through clicks, through preferences written before launch and through direct handler messages.
 * They then check what the board received as "code:value" commands, along with toasts, texts, the
 * read thread and the lines drawn. close tears the app down after every test, so each test must
 * set app through launch.
 */
package com.jalnovik.osciloscopio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationFragmentTest {
	ActivityController<FtdiModeControl> app;
	DeviceInformationFragment scope;
	FT_Device board;

	@After
	public void close() {
		// app is null if a test never called launch, and then this teardown throws.
		app.pause().stop().destroy();
	}

	private void launch() {
		app = Scope.launch();
		// The pane holds the scope screen because onCreate shows index 0.
		scope = (DeviceInformationFragment) app.get().getFragmentManager().findFragmentById(R.id.details);
	}

	/** Launches with a board plugged in and waits until the 2 s timer has configured it. */
	private void launchConnected() throws InterruptedException {
		// The board is plugged in before launch, so the screen finds it when it first searches.
		board = Scope.plugIn();
		launch();
		// Runs the main looper until the configuration toast appears, and fails after 5 s.
		Scope.until(() -> ShadowToast.showedToast("Dispositivo Configurado"));
	}

	private String text(int id) {
		return ((TextView) app.get().findViewById(id)).getText().toString();
	}

	/** The commands after the read thread's request and receive commands (3) are left out. */
	private List<String> commandsBut3() {
		List<String> commands = Scope.commands(board);
		// Removes every "3:0", not just the first two; for example ["3:0", "3:0", "11:0"] becomes
		// ["11:0"].
		commands.removeIf("3:0"::equals);
		return commands;
	}

	@Test
	public void connectsAndConfiguresTheBoardsPort() throws Exception {
		launchConnected();
		assertTrue(ShadowToast.showedToast("Dispositivo conectado!"));
		assertTrue(ShadowToast.showedToast("Abrir puerto (1): OK"));
		assertTrue(board.isOpen());
		// The screen's configuration leaves the port at 115200, while Program.SetConfig on its own
		// sets 9600 in ProgramTest.
		assertEquals(115200, board.baudRate);
		assertEquals(8, board.dataBits);
		assertEquals(0, board.stopBits);
		assertEquals(0, board.parity);
		assertEquals(0, board.flowControl);
	}

	@Test
	public void withNoBoardIniciarSaysItIsNotConnected() throws Exception {
		launch();
		// A condition that is true at once just drains the main looper once, so pending posts run
		// before the click.
		Scope.until(() -> true);
		app.get().findViewById(R.id.cmdStart).performClick();
		assertTrue(ShadowToast.showedToast("El dispositivo no esta conectado"));
		assertFalse(scope.bReadThreadGoing);
	}

	@Test
	public void captureSendsSettingsReordersLayersAndShowsFrequencyAndPeriod() throws Exception {
		// Time base 3 is the 12.5 us/div named in the comment below, with two layers of 100
		// samples.
		Scope.configuracion().edit().putInt("base_tiempo", 3).commit();
		launchConnected();
		int[] samples = new int[200];
		for (int i = 0; i < 200; i++) {
			samples[i] = i;
		}
		// The expected readings agree with (overflows × 65536 + count) × 33 ns: 30303 × 33 ns ≈
		// 999.999 us, about 1.000 kHz.
		board.send(Scope.frame(samples, 30303, 0));
		View start = app.get().findViewById(R.id.cmdStart);
		start.performClick();
		assertTrue(ShadowToast.showedToast("Capturando..."));
		Scope.until(() -> text(R.id.txtFrecuencia).equals("Frecuencia: 1.000 Khz"));
		assertEquals("Periodo: 999.999 us", text(R.id.txtPeriodo));
		// The read thread's two 3:0 commands come first, before the settings.
		assertEquals(Arrays.asList("3:0", "3:0", "11:0"), Scope.commands(board).subList(0, 3));
		// offset, sensitivity (channel, then gain), time base 12.5 us/div: 2 layers of 100, trigger, edge, noise reject
		assertEquals(Arrays.asList("11:0", "1:4096", "2:16640", "2:16384", "9:612", "10:5120", "8:1", "5:64", "6:0", "12:0"),
				commandsBut3());
		// The two layers of 100 interleave: point 0 is sample 0 and point 1 is sample 100. The
		// last point, 199, stays in place.
		assertArrayEquals(new int[] {0, 100, 1, 101, 2, 102}, Arrays.copyOf(scope.datos_orden, 6));
		assertEquals(199, scope.datos_orden[199]);

		start.performClick();
		// A second Iniciar while the capture runs is refused and starts no second thread.
		assertTrue(ShadowToast.showedToast("Ya inicio la captura previamente!"));
		// With 20 overflows: (20 × 65536 + 30303) × 33 ns ≈ 44.253 ms, which is about 22.597 Hz.
		board.send(Scope.frame(samples, 30303, 20));
		Scope.until(() -> text(R.id.txtFrecuencia).equals("Frecuencia: 22.597 Hz"));
		assertEquals("Periodo: 44.253 ms", text(R.id.txtPeriodo));

		app.get().findViewById(R.id.cmdStop).performClick();
		assertTrue(ShadowToast.showedToast("Captura detenida..."));
		Thread reader = scope.read_thread;
		// The join is bounded at 3 s, so a reader that never stops fails the test instead of
		// hanging it.
		reader.join(3000);
		assertFalse(reader.isAlive());
		assertTrue(start.isEnabled());
	}

	@Test
	public void iniciarRightAfterDetenerWaitsForTheOldReadThread() throws Exception {
		// A capture time of 1000 gives the read thread a 1 s sleep between requests.
		Scope.configuracion().edit().putInt("t_captura_senal", 1000).commit();
		launchConnected();
		View start = app.get().findViewById(R.id.cmdStart);
		start.performClick();
		Thread reader = scope.read_thread;
		// in its 1 s sleep
		Scope.until(() -> reader.getState() == Thread.State.TIMED_WAITING);
		app.get().findViewById(R.id.cmdStop).performClick();
		// By the time this click returns, the old reader must have ended and a new one must be
		// running.
		start.performClick();
		assertFalse(reader.isAlive());
		assertTrue(((Thread) scope.read_thread).isAlive());
	}

	@Test
	public void everySettingIsSentInPriorityAndResentAfterTheTimerClearsThem() throws Exception {
		// 25 mV/div, 5 us/div (5 layers of 40), offset 0, trigger 0, Ascendente, no noise reject
		Scope.configuracion().edit().putInt("sensibilidad", 0).putInt("base_tiempo", 0).putInt("trigger", 0).commit();
		launchConnected();
		// The settings commands in the order they are sent, once per clearing.
		List<String> all = Arrays.asList("1:4096", "2:16641", "2:16389", "9:1320", "10:2048", "8:1", "5:0", "6:0", "12:0");
		// the timer's first clearing runs at start
		Scope.until(() -> {
			// Calling handleMessage directly runs the timer's body on the test thread, repeated
			// until the first batch has gone out.
			scope.handler.handleMessage(new Message());
			return !commandsBut3().isEmpty();
		});
		assertEquals(all, commandsBut3());
		// An immediate second run sends nothing, because the settings are already sent and the
		// list stays the same.
		scope.handler.handleMessage(new Message());
		assertEquals(all, commandsBut3());
		// Keeps running the timer until a clearing makes it send the whole batch again, identical
		// to the first.
		Scope.until(() -> {
			scope.handler.handleMessage(new Message());
			return commandsBut3().size() > all.size();
		});
		assertEquals(all, commandsBut3().subList(all.size(), commandsBut3().size()));
	}

	@Test
	public void slowTimeBaseSendsItsTimerPeriodFirst() throws Exception {
		Scope.configuracion().edit().putInt("base_tiempo", 5).commit();
		launchConnected();
		scope.handler.handleMessage(new Message());
		// indexOfSubList needs the four commands adjacent and in this order, with 7:80 first.
		assertTrue(Collections.indexOfSubList(commandsBut3(), Arrays.asList("7:80", "9:456", "10:0", "8:12")) >= 0);
	}

	@Test
	public void shortLayeredTraceRepeatsItsLastSample() throws Exception {
		// 8 us/div: 3 layers of 66 samples fill 198 of the 200 points
		Scope.configuracion().edit().putInt("base_tiempo", 2).commit();
		launchConnected();
		for (int i = 0; i < 200; i++) {
			// Fills positions 1..200 as a board frame would, with sample values 1..200.
			scope.readData[1 + i] = (byte) (i + 1);
		}
		// A single timer run reorders the buffer without any frame from the board.
		scope.handler.handleMessage(new Message());
		// Layers of 66 start at samples 1, 67 and 133, so points 0..3 are 1, 67, 133, 2.
		assertArrayEquals(new int[] {1, 67, 133, 2}, Arrays.copyOf(scope.datos_orden, 4));
		// 3 × 66 = 198 points are filled, and the last two repeat sample 198.
		assertArrayEquals(new int[] {198, 198, 198}, Arrays.copyOfRange(scope.datos_orden, 197, 200));
	}

	@Test
	public void barsAndBoxesStoreAndSwitch() throws Exception {
		launch();
		FtdiModeControl activity = app.get();
		((SeekBar) activity.findViewById(R.id.trigger_level)).setProgress(300);
		((SeekBar) activity.findViewById(R.id.offset)).setProgress(20);
		((SeekBar) activity.findViewById(R.id.tCapturaSenalTrack)).setProgress(50);
		assertEquals(300, Scope.configuracion().getInt("trigger", 0));
		assertEquals(20, Scope.configuracion().getInt("offset", 0));
		// Progress 50 is stored as 150, while the trigger and offset bars store their progress
		// unchanged.
		assertEquals(150, Scope.configuracion().getInt("t_captura_senal", 0));

		View noiseBar = activity.findViewById(R.id.noiseRejectTrack);
		CheckBox noiseBox = activity.findViewById(R.id.chkNoiseReject);
		// The noise-reject bar starts disabled and follows the checkbox.
		assertFalse(noiseBar.isEnabled());
		noiseBox.setChecked(true);
		assertTrue(noiseBar.isEnabled());
		noiseBox.setChecked(false);
		assertFalse(noiseBar.isEnabled());

		View general = activity.findViewById(R.id.LGeneral);
		View mas = activity.findViewById(R.id.LMas);
		activity.findViewById(R.id.cmdMas).performClick();
		assertEquals(View.GONE, general.getVisibility());
		assertEquals(View.VISIBLE, mas.getVisibility());
		activity.findViewById(R.id.cmdGeneral).performClick();
		assertEquals(View.VISIBLE, general.getVisibility());
		assertEquals(View.GONE, mas.getVisibility());
	}

	/** Records each line's colour and width as it is drawn. */
	static class Recorder extends Canvas {
		/**
		 * Colour of the last drawColor; each entry in lines holds x1, y1, x2, y2, colour and
		 * stroke width.
		 */
		int background;
		List<float[]> lines = new ArrayList<>();

		Recorder() {
			// The 1020 × 520 size sets the coordinates checked below: 510 is the horizontal centre
			// and 260 the vertical one.
			super(Bitmap.createBitmap(1020, 520, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawColor(int color) {
			// Records the colour without painting, so only the calls are seen.
			background = color;
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
			lines.add(new float[] {x1, y1, x2, y2, paint.getColor(), paint.getStrokeWidth()});
		}

		List<float[]> in(int color) {
			List<float[]> found = new ArrayList<>();
			for (float[] line : lines) {
				// The test colours are about -2^24 as ints, which a float holds exactly, so the
				// cast back compares equal.
				if ((int) line[4] == color) {
					found.add(line);
				}
			}
			return found;
		}
	}

	@Test
	public void drawsGridScalesTriggerAndTraceInTheStoredColours() throws Exception {
		Scope.configuracion().edit().putInt("colorFondoPantalla", 0xff000010).putInt("colorCuadricula", 0xff000020)
				.putInt("colorTrazoSenal", 0xff000030).putInt("colorEscalaCentral", 0xff000040)
				.putInt("colorLineaDisparo", 0xff000050).putInt("trigger", 1023).commit();
		launch();
		View screen = app.get().findViewById(1);
		Recorder canvas = new Recorder();
		screen.draw(canvas);
		assertEquals(0xff000010, canvas.background);
		// 9 + 11 - 2 = 18 lines in the grid colour.
		assertEquals(9 + 11 - 2, canvas.in(0xff000020).size());
		// the two centre lines, then 40 + 32 ticks
		List<float[]> scales = canvas.in(0xff000040);
		assertEquals(2 + 40 + 32, scales.size());
		assertEquals(2, scales.get(0)[5], 0);
		// The first scale line is 2 wide and lies at y 260, half of 520.
		assertEquals(260, scales.get(0)[1], 0.01);
		assertEquals(510, scales.get(1)[0], 0.01);
		// trigger at its top, 1023: the top margin
		List<float[]> trigger = canvas.in(0xff000050);
		assertEquals(1, trigger.size());
		// Trigger 1023 lies at y 10, the top margin.
		assertEquals(10, trigger.get(0)[1], 0.01);
		List<float[]> trace = canvas.in(0xff000030);
		// 199 segments join the 200 points. The first starts at y 510, which is 520 minus the 10
		// margin.
		assertEquals(199, trace.size());
		assertEquals(510, trace.get(0)[1], 0.01);

		((CheckBox) app.get().findViewById(R.id.ver_trigger)).setChecked(false);
		canvas = new Recorder();
		screen.draw(canvas);
		// With the trigger box unchecked, no line is drawn in the trigger colour.
		assertEquals(0, canvas.in(0xff000050).size());
	}
}
