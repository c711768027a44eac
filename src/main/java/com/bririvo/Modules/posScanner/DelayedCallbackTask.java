/*
 * Sleeps 200 ms, then passes the read loop's current scanner.lastData to the listener, so reads
 * appended during the wait are included. An interrupt skips the callback.
 */
package com.bririvo.Modules.posScanner;

// 延迟200毫秒后回调最后一次读取的数据
final class DelayedCallbackTask implements Runnable { 
	private BluetoothReadLoop readLoop;
	
	DelayedCallbackTask(BluetoothReadLoop readLoop) {
		this.readLoop = readLoop;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(200);
			readLoop.scanner.listener.onData(readLoop.scanner.lastData);
		} catch (InterruptedException e) { }
	}
}
