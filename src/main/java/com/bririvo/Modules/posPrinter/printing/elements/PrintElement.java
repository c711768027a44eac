package com.bririvo.Modules.posPrinter.printing.elements;

import com.bririvo.Modules.posPrinter.printing.PrinterConfig;

/**
 * A part of the print markup: it takes its text from the raw markup and prints it as bytes. The
 * markup is flat, so the parent element is not kept.
 */
public abstract class PrintElement {

    protected final String printerAddress;
    protected final boolean skipBlank;

    protected PrintElement(PrintElement parent, PrinterConfig configs) {
        this.printerAddress = configs.printerAddress;
        this.skipBlank = configs.skipBlank;
    }

    public abstract void print(PrintOutput output);

    /**
     * Takes this element's text from the front of rawText.
     */
    public abstract void consumeText(StringBuffer rawText);
}
