package com.bririvo.Modules.posPrinter.printing.elements;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes the elements print, in order.
 */
public final class PrintOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
