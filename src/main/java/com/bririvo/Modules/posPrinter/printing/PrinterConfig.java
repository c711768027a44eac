package com.bririvo.Modules.posPrinter.printing;

/**
 * Settings of one print job, handed to every element that TextBuilder makes.
 */
public class PrinterConfig {

    // Charset of the text, handed to TextBuilder.
    public String charset = "gbk";

    // Address of the printer the bytes go to.
    public String printerAddress = "";

    // Whether whitespace-only text is left out.
    public boolean skipBlank;
}
