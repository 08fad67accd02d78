/*
 * A plain holder with public mutable fields; the one-argument constructor sets only the text,
 * leaving index and dataOffset at 0.
 */
package daltazo.axml;

/**
 * One entry of the string pool: its text, its index in the pool and the offset of its data.
 */
class StringItem {
    public String data;
    public int index;
    public int dataOffset;

    public StringItem() {
    }

    public StringItem(String data) {
        this.data = data;
    }
}
