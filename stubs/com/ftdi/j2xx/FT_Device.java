/*
 * Stand-in for the FT_Device port of FTDI's D2xx Android driver, and for the capture board on the
 * other end. The board sends only what a runner queues with send(); what the app writes is kept
 * for received(). Used from the UI thread and the app's read thread at once.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FT_Device {
	final int vid;
	final int pid;

	/** The port settings the app last made. */
	public byte bitMode = -1;
	public int baudRate;
	public byte dataBits;
	public byte stopBits;
	public byte parity;
	public short flowControl = -1;

	private final Object lock = new Object();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] toSend = new byte[0];
	private boolean open;
	private boolean inTaskStopped;

	FT_Device(int vid, int pid) {
		this.vid = vid;
		this.pid = pid;
	}

	void open() {
		synchronized (lock) {
			open = true;
		}
	}

	public boolean isOpen() {
		synchronized (lock) {
			return open;
		}
	}

	public void close() {
		synchronized (lock) {
			open = false;
		}
	}

	public boolean setBitMode(byte mask, byte mode) {
		bitMode = mode;
		return true;
	}

	public boolean setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		return true;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		return true;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		this.flowControl = flowControl;
		return true;
	}

	public int write(byte[] data, int length, boolean wait) {
		synchronized (lock) {
			if (!open) {
				return 0;
			}
			received.write(data, 0, length);
			return length;
		}
	}

	/** Bytes the board has sent and the app can read now. */
	public int getQueueStatus() {
		synchronized (lock) {
			return open && !inTaskStopped ? toSend.length : 0;
		}
	}

	public int read(byte[] data, int length) {
		return read(data, length, 0);
	}

	/** Waits up to wait ms for length bytes, then reads what there is, at most length. */
	public int read(byte[] data, int length, long wait) {
		long end = System.currentTimeMillis() + wait;
		synchronized (lock) {
			long left;
			while (getQueueStatus() < length && (left = end - System.currentTimeMillis()) > 0) {
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			int n = Math.min(Math.min(length, data.length), getQueueStatus());
			System.arraycopy(toSend, 0, data, 0, n);
			toSend = Arrays.copyOfRange(toSend, n, toSend.length);
			return n;
		}
	}

	/** Flag 1 empties what the board sent; flag 2 (the transmit side) leaves it. */
	public boolean purge(byte flags) {
		synchronized (lock) {
			if ((flags & 1) != 0) {
				toSend = new byte[0];
			}
			return true;
		}
	}

	public void stopInTask() {
		synchronized (lock) {
			inTaskStopped = true;
		}
	}

	public void restartInTask() {
		synchronized (lock) {
			inTaskStopped = false;
			lock.notifyAll();
		}
	}

	/** Runner side: the board sends these bytes. */
	public void send(byte[] bytes) {
		synchronized (lock) {
			byte[] joined = Arrays.copyOf(toSend, toSend.length + bytes.length);
			System.arraycopy(bytes, 0, joined, toSend.length, bytes.length);
			toSend = joined;
			lock.notifyAll();
		}
	}

	/** Runner side: every byte the app has written to the board. */
	public byte[] received() {
		synchronized (lock) {
			return received.toByteArray();
		}
	}
}
