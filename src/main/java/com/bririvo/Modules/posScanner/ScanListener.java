/*
 * Callback that receives each scanned code; KeyboardInputView calls it and ScanResultSender
 * implements it.
 */
package com.bririvo.Modules.posScanner;

public interface ScanListener {

    void onScan(String code);
}
