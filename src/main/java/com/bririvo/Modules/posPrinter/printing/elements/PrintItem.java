/*
 * Turns the text gathered from markup into printer bytes, choosing a mode from the shared
 * TextBuilder.barcodeType. The mode is either a QR code rendered as an ESC/POS bit image, a Base64
 * image decoded and sent the same way, or plain text encoded as GBK. consumeText fills the text
 * first, and print then writes it to the output.
 */
package com.bririvo.Modules.posPrinter.printing.elements;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.imaging.ImageUtils;
import com.bririvo.Modules.posPrinter.printing.PrinterConfig;
import com.bririvo.Modules.posPrinter.printing.escpos.EscPosCommands;

import java.io.UnsupportedEncodingException;

public final class PrintItem extends PrintElement {

    /**
     * Accumulates raw characters across consumeText calls; print may strip a size prefix from it
     * before rendering.
     */
    private String text = "";

    PrintItem(PrintElement parent, PrinterConfig configs) {
        super(parent, configs);
    }

    @Override
    public final void print(PrintOutput output)
    {
        Bitmap bmp = null;
        if (TextBuilder.barcodeType.equalsIgnoreCase("QR")) {
            // QRCode
            int size = 350;
            // optional "(size)" prefix before the content
            if (text.startsWith("(")) {
                try {
                    String prefix = text.substring(0, text.indexOf(")") + 1);
                    text = text.substring(prefix.length());
                    size = Integer.parseInt(prefix.substring(1, prefix.length() - 1));
                } catch (Exception e) {
                }
            }
            bmp = ImageUtils.createQrCode(text, size, size, null);
            // The second argument is true only for the one address compared here, and it drops the
            // line feed after each band.
            output.write(EscPosCommands.bitmapToBytes(bmp, printerAddress.equals("00:11:22:33:44:55")));
            bmp.recycle();
        } else if (TextBuilder.barcodeType.equalsIgnoreCase("BASE64")) {
            bmp = ImageUtils.decodeBase64(text);
            output.write(EscPosCommands.bitmapToBytes(bmp, printerAddress.equals("00:11:22:33:44:55")));
            bmp.recycle();
        } else {
            // When skipBlank is set, whitespace-only text is dropped; empty text is never written.
            if (!skipBlank || text.trim().length() != 0) {
                if (text.length() > 0) {
                    try {
                        output.write(text.getBytes("gbk"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final void consumeText(StringBuffer rawText)
    {
        // Takes characters from the front up to, but not including, the next '<' and removes them
        // from the buffer, so the caller sees the tag next.
        while (rawText.length() > 0) {
            char ch = rawText.charAt(0);
            if (ch == '<') {
                break;
            }
            text += ch;
            rawText.deleteCharAt(0);
        }
    }
}
