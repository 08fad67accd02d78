/*
 * Holds the string pool of a binary XML document as a list of StringItem entries and converts it
 * to and from bytes. read() parses the offset table and the text from a DataIn, accepting UTF-8 or
 * UTF-16 entries. prepare() must run before getSize() or write(), because it renumbers the items
 * and builds stringData as UTF-16, with duplicate strings sharing one copy. write() always emits
 * UTF-16 with no styles.
 */
package daltazo.axml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import daltazo.axml.io.DataIn;
import daltazo.axml.io.DataOut;

class StringItems extends ArrayList<StringItem> {
    /**
     * UTF-16 bytes built by prepare(); getSize and write both need it set.
     */
    byte[] stringData;

    /**
     * Reads one entry at the current position. A UTF-8 entry carries two lengths, of which only
     * the byte count is used. A UTF-16 entry gives a char count followed by that many chars and a
     * terminator.
     */
    private static String readString(DataIn in, boolean isUTF8) {
        if (isUTF8) {
            in.readLen(); // utf16-length
            int u8len = in.readLen(); // utf8-length
            byte[] buffer = in.readBytes(u8len);
            in.readUByte(); // expected 0
            return new String(buffer, StandardCharsets.UTF_8);
        } else {
            int strLen = in.readLen16();
            StringBuilder sb = new StringBuilder(strLen);
            for (int i = 0; i < strLen; i++) {
                sb.append(in.readChar());
            }
            in.readUShortx(); // always == 0x0000
            return sb.toString();
        }
    }

    /**
     * Counts the bytes write() emits: five 4-byte header fields, one 4-byte offset per item, then
     * the string data. The 8-byte chunk header that read() steps back over is not included.
     */
    public int getSize() {
        int size = 0;
        size += 20;
        size += 4 * size();
        size += stringData.length;
        return size;
    }

    public void prepare() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int stringIndex = 0, offset = 0;
        Map<String, Integer> offsetMap = new HashMap<String, Integer>();
        for (StringItem si : this) {
            si.index = stringIndex++;
            String key = si.data;
            // Equal strings share an offset, so "a", "b", "a" give offsets 0, 6, 0. Each stored
            // entry takes a 2-byte length, two bytes per char and a 2-byte terminator.
            if (offsetMap.containsKey(key)) {
                si.dataOffset = offsetMap.get(key);
            } else {
                si.dataOffset = offset;
                offsetMap.put(key, offset);
                int len = key.length();
                byte[] str = key.getBytes("UTF-16LE");
                buffer.write(len);// length: 2 bytes
                buffer.write(len >> 8);
                buffer.write(str);
                buffer.write(0); // ending \0: 2 bytes
                buffer.write(0);
                offset += 4 + str.length;
            }
        }
        stringData = buffer.toByteArray();
    }

    public void read(DataIn in, int head) {
        // Offsets within the chunk count from its start, 8 bytes before the first field read here.
        int pos = in.getCurrentPosition() - 8;

        int stringCount = in.readIntx();
        int styleCount = in.readIntx(); // expected zero
        // Bit 8 of the flags word selects UTF-8; otherwise the strings are read as UTF-16.
        boolean isUTF8 = (in.readIntx() & (1 << 8)) != 0;
        int stringOffset = in.readIntx();
        int styleOffset = in.readIntx(); // expected 0

        // read string offset table
        for (int i = 0; i < stringCount; i++) {
            StringItem item = new StringItem();
            item.index = i;
            item.dataOffset = in.readIntx();
            this.add(item);
        }
        if (styleCount != 0)
            throw new RuntimeException("style offset must be zero");

        // read string table
        int stringPos = pos + stringOffset;
        for (int i = 0; i < stringCount; i++) {
            StringItem item = this.get(i);
            in.move(stringPos + item.dataOffset);
            item.data = readString(in, isUTF8);
        }
        if (styleOffset != 0)
            throw new RuntimeException("style offset must be zero");
    }

    public void write(DataOut out) throws IOException {
        out.writeInt(this.size());
        // Writes the style count, then a flags word of zero, which marks the data as UTF-16 to
        // match what prepare() built.
        out.writeInt(0);
        out.writeInt(0);
        // The string data starts after the 8-byte chunk header, these five fields and the offset
        // table, which is what 28 plus four bytes per item counts.
        out.writeInt(28 + size() * 4);
        out.writeInt(0);
        for (StringItem si : this) {
            out.writeInt(si.dataOffset);
        }
        out.writeBytes(this.stringData);
    }
}
