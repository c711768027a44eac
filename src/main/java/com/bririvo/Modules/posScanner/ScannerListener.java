/*
 * Receives connection-state changes and decoded scan text from a scanner connection, one event per
 * call.
 */
package com.bririvo.Modules.posScanner;

public interface ScannerListener {
	void onStatus(ConnectionState state, String msg);
	
	void onData(String data);
}
