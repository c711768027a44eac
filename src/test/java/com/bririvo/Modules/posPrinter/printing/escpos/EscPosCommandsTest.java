/*
 * Checks under Robolectric the bytes EscPosCommands makes for plain text, QR codes, Base64 images,
 * copies, blank text, bitmap bands and single commands. Each textToBytes result is expected to
 * start with the reset bytes, and text is compared as its GBK bytes, the charset a fresh
 * PrinterConfig holds. The QR test reads the printed dots back into pixels and decodes them with
 * ZXing, so it holds for whatever modules the encoder picks.
 */
package com.bririvo.Modules.posPrinter.printing.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.bririvo.Modules.posPrinter.printing.PrinterConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscPosCommandsTest {

    /**
     * ESC @, expected at the start of every textToBytes result below.
     */
    private static final byte[] RESET = {0x1B, 0x40};
    /**
     * JUnit makes a new instance per test, so the skipBlank change in one test does not reach the
     * others.
     */
    private final PrinterConfig config = new PrinterConfig();

    /**
     * Joins byte arrays and GBK-encoded strings into one expected array; a part of any other type
     * throws ClassCastException.
     */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof String ? ((String) part).getBytes("gbk") : (byte[]) part);
        }
        return out.toByteArray();
    }

    @Test
    public void textPrintsAsGbk() throws Exception {
        assertArrayEquals(bytes(RESET, "桌号 12\n"), EscPosCommands.textToBytes("桌号 12\n", 1, config));
    }

    @Test
    public void qrCodeRasterDecodesBackToItsText() throws Exception {
        // With the (120) prefix the test expects a raster 120 dots wide and 144 rows high, six
        // bands of 24 rows.
        byte[] out = EscPosCommands.textToBytes("<QR>(120)https://example.com/桌号12</QR>", 1, config);
        // Reset, ESC 3 0, then six bands of ESC * 33 120 0, 120 columns of 3 bytes and a line feed.
        int[] pixels = new int[120 * 144];
        for (int band = 0; band < 6; band++) {
            // A band is 5 header bytes, 360 column bytes and a line feed, 366 in all, after the 5
            // bytes of reset and ESC 3 0; band 2 starts at 5 + 2 * 366 = 737.
            int at = 5 + band * (5 + 360 + 1);
            assertArrayEquals(new byte[] {0x1b, 0x2a, 0x21, 120, 0}, java.util.Arrays.copyOfRange(out, at, at + 5));
            for (int x = 0; x < 120; x++) {
                for (int row = 0; row < 24; row++) {
                    // A column holds its 24 dots in 3 bytes, top dot in the high bit: row 10 is in
                    // byte 1 under mask 0x80 >> 2 = 0x20.
                    boolean black = (out[at + 5 + x * 3 + row / 8] & (0x80 >> (row % 8))) != 0;
                    pixels[(band * 24 + row) * 120 + x] = black ? Color.BLACK : Color.WHITE;
                }
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 144, pixels)));
        assertEquals("https://example.com/桌号12", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void base64ImagePrintsItsPixelsWithTransparentOnesWhite() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 1, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        String markup = "<BASE64>" + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT) + "</BASE64>";
        // One band covers the 2x2 image: only black pixel (0,0) sets a bit, 0x80 in column 0's
        // first byte, while the white pixel and the two left transparent print nothing.
        assertArrayEquals(bytes(RESET, new byte[] {0x1b, 0x33, 0, 0x1b, 0x2a, 0x21, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x0a, 0x0a, 0x1b, 0x32}),
                EscPosCommands.textToBytes(markup, 1, config));
    }

    @Test
    public void copiesAreSeparatedByABlankLine() throws Exception {
        // Two copies have two spaces and a line feed between them; zero copies leave only the
        // reset.
        assertArrayEquals(bytes(RESET, "A", "  \n", "A"), EscPosCommands.textToBytes("A", 2, config));
        assertArrayEquals(RESET, EscPosCommands.textToBytes("A", 0, config));
    }

    @Test
    public void blankTextIsLeftOutOnlyWithSkipBlank() throws Exception {
        assertArrayEquals(bytes(RESET, "  "), EscPosCommands.textToBytes("  ", 1, config));
        config.skipBlank = true;
        assertArrayEquals(RESET, EscPosCommands.textToBytes("  ", 1, config));
    }

    @Test
    public void bitmapHasABandPer24RowsPlusOne() throws Exception {
        // 24 rows give two bands, the second all blank; the dot at row 10 shows as 0x20 in the
        // middle byte of the first band's column.
        Bitmap bmp = Bitmap.createBitmap(1, 24, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 10, Color.BLACK);
        byte[] band = {0x1b, 0x2a, 0x21, 1, 0};
        assertArrayEquals(bytes(new byte[] {0x1b, 0x33, 0}, band, new byte[] {0, 0x20, 0}, band, new byte[] {0, 0, 0},
                new byte[] {0x0a, 0x1b, 0x32}), EscPosCommands.bitmapToBytes(bmp, true));
        // With false the output is two bytes longer: 3 + 2 * 9 + 3 = 24 against the 22 above.
        assertEquals(3 + 2 * 9 + 3, EscPosCommands.bitmapToBytes(bmp, false).length);
    }

    @Test
    public void commandsHaveTheirDocumentedBytes() {
        assertArrayEquals(new byte[] {0x1b, 0x61, 1}, EscPosCommands.setAlignment(1));
        assertArrayEquals(new byte[] {0x1b, 0x45, 0x0f}, EscPosCommands.setBold(true));
        assertArrayEquals(new byte[] {0x1b, 0x45, 0}, EscPosCommands.setBold(false));
        assertArrayEquals(new byte[] {0x10, 0x04, 2}, EscPosCommands.requestStatus(2));
        // Sizes 3 and 8 put the size minus one in both nibbles, 0x22 and 0x77; size 9 gives 0.
        assertArrayEquals(new byte[] {0x1d, 0x21, 0x22}, EscPosCommands.setTextSize(3));
        assertArrayEquals(new byte[] {0x1d, 0x21, 0x77}, EscPosCommands.setTextSize(8));
        assertArrayEquals(new byte[] {0x1d, 0x21, 0}, EscPosCommands.setTextSize(9));
    }
}
