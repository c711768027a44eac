/*
 * Connection to one scanner as stored in PosScannerModule.connections; getScannerStatus calls
 * isConnected and disconnectScanner calls disconnect.
 */
package com.bririvo.Modules.posScanner;

public interface ScannerConnection {
    public boolean isConnected();
    public void await() throws InterruptedException;
    public void disconnect();
    public void setListener(ScannerListener listener);
}
