/*
 * Every read advances one shared position with no bounds check, so callers that jump, like
 * AxmlReader's attribute loop, must call move first. A read past the array throws
 * ArrayIndexOutOfBoundsException.
 */
package daltazo.axml.io;

/**
 * Little-endian reader over a byte array, with a position that can be moved.
 */
public class DataIn {
    private final byte[] data;
    private int pos;

    public DataIn(byte[] data) {
        this.data = data;
    }

    public int getCurrentPosition() {
        return pos;
    }

    public void move(int absolute) {
        pos = absolute;
    }

    public int readUByte() {
        return data[pos++] & 0xff;
    }

    public int readUShortx() {
        // Low byte first: the bytes 0x34 and 0x12 give 0x1234.
        return readUByte() | (readUByte() << 8);
    }

    public int readIntx() {
        // The result is a signed int, so the bytes FF FF FF FF read as -1, the value the format
        // uses for a missing index.
        return readUShortx() | (readUShortx() << 16);
    }

    public char readChar() {
        return (char) readUShortx();
    }

    public byte[] readBytes(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(data, pos, bytes, 0, size);
        pos += size;
        return bytes;
    }

    /** A UTF-8 pool length: one byte, or two when the first has its high bit set. */
    public int readLen() {
        int len = readUByte();
        if ((len & 0x80) != 0) {
            // Example: the bytes 0x81 and 0x02 give (0x01 << 8) | 0x02 = 258.
            len = ((len & 0x7f) << 8) | readUByte();
        }
        return len;
    }

    /** A UTF-16 pool length: one 16-bit unit, or two when the first has its high bit set. */
    public int readLen16() {
        int len = readUShortx();
        if ((len & 0x8000) != 0) {
            // Example: the units 0x8001 and 0x0002 give (0x0001 << 16) | 0x0002 = 65538.
            len = ((len & 0x7fff) << 16) | readUShortx();
        }
        return len;
    }
}
