/*
 * Robolectric tests of the settings screen, opened by clicking list row 1 as a user would. They
 * check that the spinners open at the positions stored in the "configuracion" preferences and
 * store a new choice under the same keys. A colour dialog's OK both stores the colour and paints
 * the button with it, and Cancel leaves the preference absent and the button unchanged.
 */
package com.jalnovik.osciloscopio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusFragmentTest {
	ActivityController<FtdiModeControl> app;

	@After
	public void close() {
		// Each test sets app through openAjustes, so this teardown always has an activity to
		// close.
		app.pause().stop().destroy();
	}

	/** Opens Ajustes as a user does, from the list. */
	private FtdiModeControl openAjustes() {
		app = Scope.launch();
		ListView titles = app.get().findViewById(R.id.titles);
		// The click itself only commits a fragment transaction, and idling the looper makes that
		// transaction run.
		titles.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return app.get();
	}

	private static int colorOf(Button button) {
		// Only valid while the button's background is a ColorDrawable; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) button.getBackground()).getColor();
	}

	@Test
	public void spinnersOpenAtTheStoredPositionsAndStoreANewChoice() {
		Scope.configuracion().edit().putInt("sensibilidad", 3).commit();
		FtdiModeControl activity = openAjustes();
		Spinner sensibilidad = activity.findViewById(R.id.sensibilidad);
		Spinner baseTiempo = activity.findViewById(R.id.base_tiempo);
		Spinner flanco = activity.findViewById(R.id.flanco_disparo);
		assertEquals("250 mV/div", sensibilidad.getSelectedItem());
		// No base_tiempo or flanco_disparo is stored, so these show their default positions.
		assertEquals("25 us/div", baseTiempo.getSelectedItem());
		assertEquals("Ascendente", flanco.getSelectedItem());

		baseTiempo.setSelection(9);
		flanco.setSelection(1);
		// Idling runs the spinners' selection listeners, which write the preferences.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, Scope.configuracion().getInt("base_tiempo", -1));
		assertEquals(1, Scope.configuracion().getInt("flanco_disparo", -1));
		// sensibilidad was not touched, so its stored 3 remains.
		assertEquals(3, Scope.configuracion().getInt("sensibilidad", -1));
	}

	@Test
	public void colourDialogOkStoresAndPaintsTheColourAndCancelChangesNothing() {
		FtdiModeControl activity = openAjustes();
		Button trazo = activity.findViewById(R.id.cmdColorTrazoSenal);
		// Green is shown before any colour is stored.
		assertEquals(Color.GREEN, colorOf(trazo));

		trazo.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Children 1 to 3 of the dialog view are the three bars. Setting them to 0x12, 0x34 and
		// 0x56 gives 0xff123456 with full alpha.
		ViewGroup bars = (ViewGroup) shadowOf(dialog).getView();
		((SeekBar) bars.getChildAt(1)).setProgress(0x12);
		((SeekBar) bars.getChildAt(2)).setProgress(0x34);
		((SeekBar) bars.getChildAt(3)).setProgress(0x56);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xff123456, Scope.configuracion().getInt("colorTrazoSenal", 0));
		assertEquals(0xff123456, colorOf(trazo));

		Button disparo = activity.findViewById(R.id.cmdColorLineaDisparo);
		disparo.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setProgress(0x80);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel writes nothing, so the key stays absent and the button keeps its yellow default.
		assertFalse(Scope.configuracion().contains("colorLineaDisparo"));
		assertEquals(Color.YELLOW, colorOf(disparo));
	}
}
