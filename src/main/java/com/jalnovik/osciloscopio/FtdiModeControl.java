/*
 * Shows a single-choice list of screen titles beside a details pane, and fills the pane with the
 * screen for the chosen row. Row 0 builds a DeviceInformationFragment and any other row builds a
 * DeviceStatusFragment; both get this activity and the shared D2xxManager. onCreate registers a
 * receiver for USB attach and detach broadcasts, and onDestroy unregisters it. The receiver passes
 * these events on only while the pane holds a DeviceInformationFragment. onCreate ends by showing
 * row 0, so the scope screen appears at launch.
 */
package com.jalnovik.osciloscopio;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ftdi.j2xx.D2xxManager;

/**
 * Launcher: the list of FtdiModeListInfo.TITLES beside the screen chosen from it. It owns the
 * D2xxManager and hands USB plug events to the scope screen.
 */
public class FtdiModeControl extends Activity {
	/**
	 * Fetched once in onCreate, before any screen is built, and handed to every screen showDetails
	 * creates.
	 */
	D2xxManager ftD2xx;
	ListView titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ftD2xx = D2xxManager.getInstance(this);
		setContentView(R.layout.fragment_layout);
		titles = (ListView) findViewById(R.id.titles);
		// The activated row layout together with single choice mode highlights the row that
		// showDetails checks.
		titles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, FtdiModeListInfo.TITLES));
		titles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		titles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetails(position);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Paired with the unregister in onDestroy, so switching screens or recreating the activity
		// leaves the receiver count unchanged.
		registerReceiver(mUsbReceiver, filter);
		// Must come after the list is set up, because showDetails checks a row in titles.
		showDetails(0);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	/** Shows screen index in the details pane, unless it is already the one shown. */
	void showDetails(int index) {
		// index must lie inside DIALOGUE, or the setTitle call below throws
		// ArrayIndexOutOfBoundsException.
		titles.setItemChecked(index, true);
		Fragment details = getFragmentManager().findFragmentById(R.id.details);
		// -1 stands for an empty pane or an unknown fragment, so any index then builds a new
		// screen.
		int shown = -1;
		if (details instanceof DeviceInformationFragment) {
			shown = ((DeviceInformationFragment) details).getShownIndex();
		} else if (details instanceof DeviceStatusFragment) {
			shown = ((DeviceStatusFragment) details).getShownIndex();
		}
		// Choosing the screen already shown keeps that fragment and its state; choosing row 1
		// twice leaves the same DeviceStatusFragment in place.
		if (shown != index) {
			Fragment screen = index == 0 ? new DeviceInformationFragment(this, ftD2xx) : new DeviceStatusFragment(this, ftD2xx);
			Bundle args = new Bundle();
			// Fragment arguments are saved by Android and given back when it rebuilds the
			// fragment.
			args.putInt("index", index);
			screen.setArguments(args);
			// replace swaps whatever occupies R.id.details, and commit runs the transaction later
			// on the main thread rather than at once.
			getFragmentManager().beginTransaction().replace(R.id.details, screen).commit();
		}
		// Runs even when no replacement happened, so the title always matches the checked row.
		setTitle(FtdiModeListInfo.DIALOGUE[index]);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While the settings screen is shown, USB events are dropped.
			Fragment details = getFragmentManager().findFragmentById(R.id.details);
			if (details instanceof DeviceInformationFragment) {
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
					((DeviceInformationFragment) details).notifyUSBDeviceAttach();
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
					((DeviceInformationFragment) details).notifyUSBDeviceDetach();
				}
			}
		}
	};
}
