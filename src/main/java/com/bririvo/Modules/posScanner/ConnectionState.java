/*
 * Connection states passed to ScannerListener.onStatus; the callbacks here act only on online and
 * offline.
 */
package com.bririvo.Modules.posScanner;

public enum ConnectionState {
	none,
	online,
	offline
}
