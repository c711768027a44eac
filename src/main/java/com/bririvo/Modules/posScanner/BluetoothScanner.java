/*
 * Connects to a Bluetooth scanner by its address over the serial-port profile and feeds its input
 * to a listener. The await method sets the pin, connects an RFCOMM socket and starts
 * BluetoothReadLoop on a new thread. A lost connection is reported offline through onStatus; with
 * auto reconnect on, DelayedReconnectTask then connects again, every two seconds until it works.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

public final class BluetoothScanner implements ScannerConnection {
	// 串口服务
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 蓝牙连接，断开时清空
	volatile BluetoothSocket socket;
	// 最后一次读取的数据
	volatile String lastData;
	// 事件监听器
	ScannerListener listener;

	private String address;
	private String pin;
	private boolean autoReconnect;
	// 断线后的重连失败不抛出，而是稍后再试
	private boolean reconnecting;

	public BluetoothScanner(String address, String pin, boolean autoReconnect) {
		this.address = address;
		this.pin = pin;
		this.autoReconnect = autoReconnect;
	}

	@Override
	public final void disconnect() {
		BluetoothSocket s = socket;
		socket = null;
		try {
			s.close();
		} catch (Exception e) { }
	}

	@Override
	public final boolean isConnected() {
		return socket != null;
	}

	@Override
	public final void setListener(ScannerListener listener) {
		this.listener = listener;
	}

	final void onStatus(ConnectionState state, String msg) {
		if (listener != null) {
			listener.onStatus(state, msg);
		}
		if (state == ConnectionState.offline && autoReconnect) {
			reconnecting = true;
			new Thread(new DelayedReconnectTask(this)).start();
		}
	}

	// 连接方法
	@Override
	public final void await() {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			DeviceDiscovery.setPin(device.getClass(), device, pin);
			BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			s.connect();
			socket = s;
		} catch (Exception e) {
			if (!reconnecting) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			new Thread(new DelayedReconnectTask(this)).start();
			return;
		}
		new Thread(new BluetoothReadLoop(this)).start();
		if (listener != null) {
			listener.onStatus(ConnectionState.online, null);
		}
	}
}
