/*
 * Stand-in for FTDI's D2xx Android driver (not served by any registry here), and for the USB bus
 * behind it: a runner plugs capture boards in and out with plugIn/unplug. Only the members the app
 * calls are here, written from those calls.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
	public static final byte FT_BITMODE_RESET = 0;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0;

	private static D2xxManager instance;
	private Context application;

	private final List<int[]> vidPid = new ArrayList<>();
	private final List<FT_Device> plugged = new ArrayList<>();

	public static class FtDeviceInfoListNode {
	}

	/** The one manager of the running application. */
	public static synchronized D2xxManager getInstance(Context context) {
		if (instance == null || instance.application != context.getApplicationContext()) {
			instance = new D2xxManager();
			instance.application = context.getApplicationContext();
		}
		return instance;
	}

	/** Row 0 holds the VIDs, row 1 the PIDs of the same pairs. */
	public synchronized int[][] getVIDPID() {
		int[][] table = new int[2][vidPid.size()];
		for (int i = 0; i < vidPid.size(); i++) {
			table[0][i] = vidPid.get(i)[0];
			table[1][i] = vidPid.get(i)[1];
		}
		return table;
	}

	public synchronized boolean setVIDPID(int vid, int pid) {
		vidPid.add(new int[] {vid, pid});
		return true;
	}

	public synchronized int createDeviceInfoList(Context context) {
		return known().size();
	}

	public synchronized int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
		List<FT_Device> devices = known();
		int n = Math.min(count, devices.size());
		for (int i = 0; i < n; i++) {
			list[i] = new FtDeviceInfoListNode();
		}
		return n;
	}

	public synchronized FT_Device openByIndex(Context context, int index) {
		List<FT_Device> devices = known();
		if (index < 0 || index >= devices.size()) {
			return null;
		}
		FT_Device device = devices.get(index);
		device.open();
		return device;
	}

	/** Runner side: a board with this VID/PID is plugged in. */
	public synchronized FT_Device plugIn(int vid, int pid) {
		FT_Device device = new FT_Device(vid, pid);
		plugged.add(device);
		return device;
	}

	/** Runner side: the board is pulled out; its port closes. */
	public synchronized void unplug(FT_Device device) {
		plugged.remove(device);
		device.close();
	}

	private List<FT_Device> known() {
		List<FT_Device> devices = new ArrayList<>();
		for (FT_Device device : plugged) {
			for (int[] pair : vidPid) {
				if (pair[0] == device.vid && pair[1] == device.pid) {
					devices.add(device);
					break;
				}
			}
		}
		return devices;
	}
}
