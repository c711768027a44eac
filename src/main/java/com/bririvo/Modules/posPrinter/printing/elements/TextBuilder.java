package com.bririvo.Modules.posPrinter.printing.elements;

import com.bririvo.Modules.posPrinter.printing.PrinterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses print markup into PrintItems. The text inside &lt;QR&gt;...&lt;/QR&gt; prints as a QR
 * code and inside &lt;BASE64&gt;...&lt;/BASE64&gt; as an image; other tags are left out and the
 * text outside tags prints as text.
 */
public final class TextBuilder {

    /**
     * The tag that encloses the item being printed, read by PrintItem; "" for plain text.
     */
    public static String barcodeType = "";

    public String charset;

    private final List<PrintElement> elements = new ArrayList<PrintElement>();
    private final List<String> types = new ArrayList<String>();

    public void append(String text, PrinterConfig configs) {
        StringBuffer rawText = new StringBuffer(text);
        String type = "";
        while (rawText.length() > 0) {
            if (rawText.charAt(0) == '<') {
                int end = rawText.indexOf(">");
                String tag = rawText.substring(1, end < 0 ? rawText.length() : end);
                rawText.delete(0, end < 0 ? rawText.length() : end + 1);
                if (tag.equalsIgnoreCase("QR") || tag.equalsIgnoreCase("BASE64")) {
                    type = tag;
                } else if (tag.equalsIgnoreCase("/" + type)) {
                    type = "";
                }
                continue;
            }
            PrintItem item = new PrintItem(null, configs);
            item.consumeText(rawText);
            elements.add(item);
            types.add(type);
        }
    }

    public byte[] build() {
        PrintOutput output = new PrintOutput();
        try {
            for (int i = 0; i < elements.size(); i++) {
                barcodeType = types.get(i);
                elements.get(i).print(output);
            }
        } finally {
            barcodeType = "";
        }
        return output.toByteArray();
    }
}
