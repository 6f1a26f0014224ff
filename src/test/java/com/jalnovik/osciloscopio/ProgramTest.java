/*
 * Tests of Program used directly on a plain Activity together with the application's D2xxManager.
 * connect() shows the order the calls need: plug a board in, ConfigVidPid, DeviceConected, then
 * connectFunction. The tests check port settings, command bytes, unsigned reads, the adc request
 * and reply, and behaviour with no board. disconnect runs after every test, including those that
 * never connected.
 */
package com.jalnovik.osciloscopio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	D2xxManager manager = D2xxManager.getInstance(activity);
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity and Program.
	 */
	Program program = new Program(activity, manager);
	FT_Device board;

	@After
	public void disconnect() {
		program.disconnectFunction();
	}

	private void connect() {
		board = Scope.plugIn();
		// ConfigVidPid must come before DeviceConected; the first test shows DeviceConected
		// returning false without it.
		program.ConfigVidPid();
		program.DeviceConected();
		program.connectFunction();
	}

	@Test
	public void configVidPidLetsDeviceConectedFindTheBoard() {
		Scope.plugIn();
		assertFalse(program.DeviceConected());
		program.ConfigVidPid();
		program.ConfigVidPid();
		// Two calls still leave a single VID/PID pair, so repeating ConfigVidPid does not add
		// duplicates.
		assertEquals(1, manager.getVIDPID()[0].length);
		assertTrue(program.DeviceConected());
		assertTrue(ShadowToast.showedToast("Dispositivo conectado!"));
	}

	@Test
	public void setConfigOpensThePortAt9600And8N1AndCollectsIncomingBytes() throws Exception {
		connect();
		program.SetConfig();
		assertTrue(board.isOpen() && program.estado());
		assertEquals(9600, board.baudRate);
		assertEquals(D2xxManager.FT_DATA_BITS_8, board.dataBits);
		assertEquals(D2xxManager.FT_STOP_BITS_1, board.stopBits);
		assertEquals(D2xxManager.FT_PARITY_NONE, board.parity);
		assertEquals(D2xxManager.FT_FLOW_NONE, board.flowControl);
		assertTrue(ShadowToast.showedToast("Abrir puerto (1): OK"));
		assertTrue(ShadowToast.showedToast("Dispositivo Configurado"));

		board.send(new byte[] {5, (byte) 0xC8});
		Scope.until(() -> program.readData[0] == 5 && program.readData[1] == (byte) 0xC8);
		// An empty queue shows that the read thread took the two bytes off the board.
		assertEquals(0, board.getQueueStatus());
		program.disconnectFunction();
		assertFalse(board.isOpen() || program.estado());
	}

	@Test
	public void cmd16SendsTheCodeThenTheHighAndLowByte() {
		connect();
		// 600 is 0x0258, so after the code the high byte 0x02 and the low byte 0x58 are sent.
		program.cmd_16((byte) 5, (short) 600);
		assertArrayEquals(new byte[] {5, 0x02, 0x58}, board.received());
		assertTrue(ShadowToast.showedToast("Se han enviado 3 bytes"));
	}

	@Test
	public void recibirGivesUnsignedValues() throws Exception {
		connect();
		board.send(new byte[] {(byte) 0xC8, 7});
		// 0xC8 comes back as 200, not as the signed byte -56.
		assertArrayEquals(new int[] {200, 7}, program.recibir(2));
	}

	@Test
	public void adcRecibirShowsTheValuesAfterTheFirstByte() throws Exception {
		connect();
		program.adc("solicitar");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		board.send(new byte[] {7, 10, 20, (byte) 200});
		assertArrayEquals(new int[] {10, 20, 200}, program.adc("recibir"));
		// solicitar and recibir each send command 3 with value 0, giving six bytes.
		assertArrayEquals(new byte[] {3, 0, 0, 3, 0, 0}, board.received());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("1er Byte: 7"));
		// The first byte is shown on its own; the values after it are listed with their indexes.
		assertTrue(message, message.endsWith("0->[10]1->[20]2->[200]"));
		assertTrue(program.adc_recibio);

		board.send(new byte[] {5, 10});
		program.adc("recibir");
		// A reply whose first byte is 5 leaves adc_recibio false.
		assertFalse(program.adc_recibio);
	}

	@Test
	public void adcRecibirGetsTheReplyWhileTheReadThreadRuns() throws Exception {
		connect();
		program.SetConfig();
		// While SetConfig's read thread runs, this helper waits for the 3-byte request and then
		// replies. recibir must still get the reply.
		new Thread(() -> {
			while (board.received().length < 3) {
				Thread.yield();
			}
			board.send(new byte[] {7, 10, 20});
		}).start();
		assertArrayEquals(new int[] {10, 20}, program.adc("recibir"));
		assertTrue(program.adc_recibio);
	}

	@Test
	public void enableReadHoldsBackAndThenReleasesTheBoardsBytes() {
		connect();
		board.send(new byte[] {1, 2});
		program.EnableRead();
		assertEquals(0, program.avaliable());
		program.EnableRead();
		// The first EnableRead holds back the board's two bytes and the second releases them.
		assertEquals(2, program.avaliable());
	}

	@Test
	public void withNoBoardNothingIsConnectedOrSent() throws Exception {
		program.GetDeviceInformation();
		assertTrue(ShadowToast.showedToast("Ningun dispositivo conectado"));
		program.connectFunction();
		assertFalse(program.estado());
		// With no board, enviar reports 0 bytes sent.
		assertEquals(0, program.enviar(new byte[] {1, 2, 3}));
	}
}
