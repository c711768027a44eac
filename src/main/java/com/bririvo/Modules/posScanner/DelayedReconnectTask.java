/*
 * Waits two seconds, then calls await on the Bluetooth scanner again. An interrupted sleep simply
 * reconnects sooner.
 */
package com.bririvo.Modules.posScanner;

// 自动重新连接，延迟2秒
final class DelayedReconnectTask implements Runnable { 
	private BluetoothScanner scanner;
	
	DelayedReconnectTask(BluetoothScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) { }
		
		scanner.await();
	}
}
