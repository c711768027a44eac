/*
 * Reads the Bluetooth scanner's socket on its own thread until the socket is cleared and stores
 * each decoded, trimmed read in scanner.lastData. A read that arrives within 100 ms of the
 * previous one is appended with no callback. Otherwise a new buffer starts: text containing a
 * carriage return goes to the listener at once, and other text is reported 200 ms later by
 * DelayedCallbackTask. A failure while the socket is still set disconnects and reports offline.
 */
package com.bririvo.Modules.posScanner;

import java.io.InputStream;
import java.util.Arrays;

final class BluetoothReadLoop implements Runnable {
	final BluetoothScanner scanner;
	
	BluetoothReadLoop(BluetoothScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public final void run() {
		final int max = 1024;
		
		byte[] buffer = new byte[max];
		byte[] data = new byte[max];
		InputStream is = null;
		int idx = 0;
		long curr, last = 0;
		String text = "";
		
		while (scanner.socket != null) {
			try {
				if (is == null) {
					is = scanner.socket.getInputStream();
				}
				
				final int ln = is.read(buffer);
				
				if (ln > 0) {
					curr = System.currentTimeMillis();
					
					// For example, reads at 0 ms and 60 ms join into one string. Because the
					// delayed callback started at 0 ms reads lastData only when it fires, it
					// reports the joined text.
					if (curr - last < 100) {
						if (idx + ln > data.length) {
							data = Arrays.copyOf(data, idx + ln);
						}
						System.arraycopy(buffer, 0, data, idx, ln);
						
						idx += ln;
						last = curr;
						text = new String(data, "UTF-8").trim();
						scanner.lastData = text;
						
						continue;
					}
					
					data = new byte[max];
					System.arraycopy(buffer, 0, data, 0, ln);
					text = new String(data, "UTF-8");
					scanner.lastData = text.trim(); 
					
					if (scanner.listener != null) {
						if (text.indexOf('\r') >= 0) {
							idx = ln;
							last = curr;
							scanner.listener.onData(scanner.lastData);
							continue;
						}
						
						new Thread(new DelayedCallbackTask(this)).start();
					}
					
					last = curr;
					idx = ln;
				}
				
			} catch (Exception e) {
				// 读取异常或者连接中断
				if (scanner.socket != null) {
					scanner.disconnect();
					e.printStackTrace();
					
					if (scanner.listener != null) {
						String err = e.getMessage();
						
						if (err == null || err.contains("socket closed")) {
							err = "蓝牙扫描枪已断线，可能扫描枪已关闭或者发生其它异常！";
						}
						
						scanner.onStatus(ConnectionState.offline, err);
					}
				}
				
				break;
			}
		}
	}
}
