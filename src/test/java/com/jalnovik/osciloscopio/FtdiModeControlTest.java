/*
 * Robolectric tests of the launcher: the listed titles, switching screens, rebuilding through
 * activity recreation, and USB broadcasts reaching the scope screen. JUnit makes a new instance
 * for each test, so the field initializers launch a fresh app every time. activity and titles
 * refer to the first activity only; after app.recreate(), shown() and choose() read the current
 * one.
 */
package com.jalnovik.osciloscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FtdiModeControlTest {
	ActivityController<FtdiModeControl> app = Scope.launch();
	FtdiModeControl activity = app.get();
	ListView titles = activity.findViewById(R.id.titles);

	@After
	public void close() {
		app.pause().stop().destroy();
	}

	/** The shown screen and the list of the current activity, which app.recreate() replaces. */
	private Fragment shown() {
		return app.get().getFragmentManager().findFragmentById(R.id.details);
	}

	private void choose(int index) {
		((ListView) app.get().findViewById(R.id.titles)).performItemClick(null, index, index);
		// The list click only commits a fragment transaction, and idling makes it take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchListsTheScreensAndShowsTheScope() {
		assertEquals(2, titles.getCount());
		assertEquals("Osciloscopio", titles.getItemAtPosition(0));
		assertEquals("Ajustes", titles.getItemAtPosition(1));
		assertTrue(shown() instanceof DeviceInformationFragment);
		assertEquals(0, ((DeviceInformationFragment) shown()).getShownIndex());
		assertEquals("Osciloscopio", activity.getTitle());
	}

	@Test
	public void choosingAjustesShowsItOnceAndTheScopeShowsItsChoice() {
		choose(1);
		Fragment ajustes = shown();
		assertTrue(ajustes instanceof DeviceStatusFragment);
		assertEquals(1, ((DeviceStatusFragment) ajustes).getShownIndex());
		assertEquals("Ajustes", activity.getTitle());
		choose(1);
		// Choosing the shown screen again keeps the same fragment object.
		assertSame(ajustes, shown());
		((Spinner) activity.findViewById(R.id.base_tiempo)).setSelection(9);
		choose(0);
		assertTrue(shown() instanceof DeviceInformationFragment);
		assertEquals("Osciloscopio", activity.getTitle());
		// Time base 9 picked on the settings screen shows up as 10 ms/div once the scope screen is
		// built again.
		assertEquals("Tiempo: 10 ms/div", ((TextView) activity.findViewById(R.id.txtBaseTiempo)).getText().toString());
	}

	@Test
	public void screensRebuiltByAndroidWorkAndLeaveNoReceiverBehind() throws Exception {
		Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The receiver count is taken before switching; being equal afterwards shows that
		// switching screens registers no receiver.
		int receivers = shadowOf(activity.getApplication()).getReceiversForIntent(detached).size();
		choose(1);
		choose(0);
		assertEquals(receivers, shadowOf(activity.getApplication()).getReceiversForIntent(detached).size());

		// Android rebuilds the shown screen with its no-argument constructor
		FT_Device board = Scope.plugIn();
		// recreate destroys the activity and builds it again, and Android rebuilds the shown
		// fragment itself.
		app.recreate();
		DeviceInformationFragment scope = (DeviceInformationFragment) shown();
		// The rebuilt scope screen must still open the board and report a connection.
		Scope.until(() -> board.isOpen() && scope.estado());
		choose(1);
		// Recreating while settings are shown must not throw; the idle runs any work still
		// pending.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unplugStopsTheCaptureAndPlugInReconnects() throws Exception {
		// getInstance returns the one manager of this application, the same one the activity uses.
		D2xxManager manager = D2xxManager.getInstance(activity);
		FT_Device board = Scope.plugIn();
		DeviceInformationFragment scope = (DeviceInformationFragment) shown();
		Scope.until(() -> board.baudRate == 115200);
		activity.findViewById(R.id.cmdStart).performClick();
		assertTrue(scope.bReadThreadGoing);

		// unplug closes the board's port before the activity hears of it through the broadcast.
		manager.unplug(board);
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(scope.bReadThreadGoing);
		assertFalse(scope.estado());
		// The detach stops the read thread, drops the connection and enables Iniciar again.
		assertTrue(activity.findViewById(R.id.cmdStart).isEnabled());

		FT_Device again = Scope.plugIn();
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// An attach broadcast after plugging a new board makes the screen open and configure it
		// again.
		Scope.until(() -> again.isOpen() && again.baudRate == 115200 && scope.estado());
	}
}
