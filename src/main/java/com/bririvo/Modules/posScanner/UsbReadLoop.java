/*
 * Runs on its own thread, reading one packet at a time until disconnect clears the stream, and
 * passes each non-empty read, decoded as UTF-8 and trimmed, to the listener. A failure while the
 * stream is still set disconnects and reports offline. With auto reconnect on, it then retries
 * await every two seconds until a call succeeds. That call starts a fresh loop thread, and this
 * one ends.
 */
package com.bririvo.Modules.posScanner;

final class UsbReadLoop implements Runnable {
	private UsbScanner scanner;
	
	UsbReadLoop(UsbScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public final void run() {
		int maxPacketSize = ((UsbInputStream) scanner.stream).maxPacketSize;
		byte[] buffer = new byte[maxPacketSize], data;
		String dataStr = "";
		int len = 0;
		
		// 循环读取扫描器的数据
		while (scanner.stream != null) {
			try {
				len = scanner.stream.read(buffer);
				
				if (len > 0 && scanner.stream != null) {
					data = new byte[len];
					System.arraycopy(buffer, 0, data, 0, len);
					
					dataStr = new String(data, "UTF-8").trim();
					
					if (scanner.listener != null) {
						scanner.listener.onData(dataStr);
					}
				}

			} catch (Exception e) {
				if (scanner.stream != null) {
					scanner.disconnect();
					
					if (scanner.listener != null) {
						scanner.listener.onStatus(ConnectionState.offline, e.getMessage());
					}
					
					if (scanner.autoReconnect) {
						for(;;) {
							try {
								scanner.await();
								break;
							} catch (Exception _e) { 
								try {
									Thread.sleep(2000);
								} catch (InterruptedException _e1) { }
							}
						}
					}
				}
				
				break;
			}
		}
	}
}
