/*
 * Writes values low byte first, the inverse of DataIn. OutputStream.write keeps only the low 8
 * bits of its int, so shifting right picks each byte: 0x1234 goes out as 0x34, then 0x12.
 */
package daltazo.axml.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Little-endian writer onto a stream.
 */
public class DataOut {
    private final OutputStream out;

    public DataOut(OutputStream out) {
        this.out = out;
    }

    public void writeShort(int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }

    public void writeInt(int value) throws IOException {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);
    }
}
