/*
 * Builds ESC/POS byte sequences: single commands for alignment, emphasis, character size and
 * status requests, a whole document from markup text via TextBuilder, and bitmaps converted into
 * 24-dot column bands. Each method returns a fresh array that callers write to the printer output.
 * bitmapToBytes is what PrintItem uses for QR codes and Base64 images.
 */
package com.bririvo.Modules.posPrinter.printing.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bririvo.Modules.posPrinter.printing.PrinterConfig;
import com.bririvo.Modules.posPrinter.printing.elements.TextBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * ESC/POS 指令.
 */
public class EscPosCommands {

    public String label;

    public String value;

    /**
     * 设置字对齐方式.
     *
     * @param alignment the new alignment 对齐方式
     * @return the byte[]
     */
    public static byte[] setAlignment(int alignment) {

        // ESC a n, with n the low byte of alignment.
        byte[] command = new byte[]{0x1B, 0x61, (byte) alignment};

        return command;
    }

    /**
     * Bitmap to bytes.
     *
     * @param bmp          the bmp
     * @param skipBandLineFeed whether to omit the line feed after each 24-dot band
     * @return the byte[]
     */
    public static byte[] bitmapToBytes(Bitmap bmp, boolean skipBandLineFeed) {
        // Any failure, such as a null bitmap, yields an empty array instead of an exception.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // 行间距
            bos.write(new byte[]{0x1b, 0x33, 0x0});

            // Holds one column of a band: 24 vertical dots packed into 3 bytes, reused and zeroed
            // after each column.
            byte[] eachLinePixToCmdB = new byte[]{0, 0, 0};

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // Bytes per pixel times 8 gives bits per pixel; an ARGB_8888 bitmap has 4 bytes per
            // pixel, so colorType becomes 32.
            int colorType = bmp.getByteCount() / (width * height);
            colorType <<= 3;

            // ESC * with mode 33 (24-dot double density), followed by the column count as low and
            // high bytes; for example, width 350 gives 94 and 1.
            byte[] fs = new byte[5];
            fs[0] = 0x1b;
            fs[1] = 0x2a;
            fs[2] = 0x21;
            fs[3] = (byte) (bmp.getWidth() % 256);
            fs[4] = (byte) (bmp.getWidth() / 256);

            // height / 24 + 1 bands are sent; for example, height 50 gives 3 bands, and dots past
            // the last pixel row stay 0 and print nothing.
            for (int k = 0; k < bmp.getHeight() / 24 + 1; k++) {
                bos.write(fs);
                for (int x = 0; x < bmp.getWidth(); x++) {
                    for (int row = 0; row < 24; row++) {
                        if (((k * 24) + row) < bmp.getHeight()) {
                            int clr = bmp.getPixel(x, k * 24 + row);
                            int red = Color.red(clr);
                            int grn = Color.green(clr);
                            int blu = Color.blue(clr);

                            // A fully transparent pixel in a 32-bit bitmap is treated as white so
                            // it prints blank.
                            if (colorType == 32 && Color.alpha(clr) == 0
                                    && clr == 0) {
                                red = 255;
                                grn = 255;
                                blu = 255;
                            }

                            /* Set the pixel as black if it is not white */
                            if (!(red > 150 && grn > 150 && blu > 150)) {
                                // Row r sets bit 7 - r % 8 of byte r / 8, so the top dot is the
                                // highest bit of the first byte; for example, row 10 sets 0x20 in
                                // byte 1.
                                eachLinePixToCmdB[row / 8] |= (1 << (7 - row % 8));
                            }
                        }
                    }
                    bos.write(eachLinePixToCmdB);
                    eachLinePixToCmdB[0] = 0;
                    eachLinePixToCmdB[1] = 0;
                    eachLinePixToCmdB[2] = 0;
                }
                // The feed advances the paper one band; because line spacing was set to 0 at the
                // start, consecutive bands adjoin without gaps.
                if (!skipBandLineFeed) {
                    bos.write(0x0a);
                }
            }

            bos.write(0x0a);

            // ESC 2 restores the default line spacing that was changed at the start.
            bos.write(new byte[]{0x1b, 0x32});

            return bos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Text to bytes.
     *
     * @param text the text
     * @param copies the number of copies
     * @param configs the printer configuration
     * @return the byte[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static byte[] textToBytes(String text, int copies, PrinterConfig configs) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ESC @ initializes the printer before the document bytes.
        bos.write(new byte[]{0x1B, 0x40});

        TextBuilder builder = new TextBuilder();
        // The charset is set before append so the builder encodes the text with it.
        builder.charset = configs.charset;
        builder.append(text, configs);

        byte[] data = builder.build();
        // Copies are written back to back, separated by "  \n"; with copies of 0 or less, only the
        // initialization command is returned.
        for (int i=0; i<copies; i++) {
            if (i > 0) {
                try {
                    bos.write("  \n".getBytes("gbk"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            bos.write(data);
        }

        return bos.toByteArray();
    }

    /**
     * Sets the bold.
     *
     * @param isSetBold the new bold 黑体设置
     * @return the byte[]
     */
    public static byte[] setBold(boolean isSetBold) {
        // ESC E n; only the lowest bit of n matters, and 0xf has it set, so true turns emphasis
        // on.
        byte[] command = new byte[3];
        command[0] = 0x1b;
        command[1] = 0x45;

        if (isSetBold) {
            command[2] = 0xf;
        } else {
            command[2] = 0;
        }

        return command;
    }

    /**
     * Sets the size.
     *
     * @param textSize the new text size 文字大小
     * @return the byte[]
     */
    public static byte[] setTextSize(int textSize) {
        byte[] command = null;

        byte tmpId = 0;
        byte width = 0;
        // Sizes 1 to 8 map to multiplier index n-1 in both the width (high) and height (low)
        // nibble, so 3 gives 0x22. Any other value leaves 0, the normal size.
        switch (textSize) {
            case 1:
                tmpId = 0;
                width = tmpId;
                break;
            case 2:
                tmpId = 1;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 3:
                tmpId = 2;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 4:
                tmpId = 3;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 5:
                tmpId = 4;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 6:
                tmpId = 5;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 7:
                tmpId = 6;
                width = (byte) (tmpId << 4 | tmpId);
                break;
            case 8:
                tmpId = 7;
                width = (byte) (tmpId << 4 | tmpId);
                break;
        }

        command = new byte[3];
        // GS ! n sets the character size.
        command[0] = 0x1D;
        command[1] = 0x21;
        command[2] = width;

        return command;
    }

    /**
     * 查询打印机状态.
     *
     * @param type the type
     * @return the byte[]
     */
    public static byte[] requestStatus(int type) {

        /* 查询打印机状态 */

        byte[] command = new byte[3];

        // DLE EOT n is a real-time status query; type selects which status byte the printer
        // returns.
        command[0] = 0x10;
        command[1] = 0x04;
        command[2] = (byte) type;

        return command;
    }
}
