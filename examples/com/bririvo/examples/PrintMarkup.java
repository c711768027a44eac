/*
 * Example of the ESC/POS library: prints in hex the bytes that EscPosCommands.textToBytes makes of
 * the markup given by -Dmarkup, -Dcopies times (1 by default). It runs under Robolectric, which
 * draws the Bitmaps of QR codes and images. The README gives the command.
 */
package com.bririvo.examples;

import com.bririvo.Modules.posPrinter.printing.PrinterConfig;
import com.bririvo.Modules.posPrinter.printing.escpos.EscPosCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintMarkup {

    @Test
    public void run() throws Exception {
        byte[] bytes = EscPosCommands.textToBytes(System.getProperty("markup", ""),
                Integer.getInteger("copies", 1), new PrinterConfig());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i])).append(i % 32 == 31 ? '\n' : ' ');
        }
        System.out.println(hex.toString().trim());
    }
}
