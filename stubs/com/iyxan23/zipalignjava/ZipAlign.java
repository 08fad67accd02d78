/*
 * Stand-in for the zipalign-java library, which no registry here serves: a small working zip
 * aligner written for this project. It copies every entry and pads the extra field of each
 * stored (uncompressed) entry's local header so that the entry's data starts on a 4-byte
 * boundary, then writes the central directory with the new offsets. Zip64 is not supported.
 */
package com.iyxan23.zipalignjava;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZipAlign {
    private static final int LOCAL_HEADER = 0x04034b50;
    private static final int CENTRAL_HEADER = 0x02014b50;
    private static final int END_OF_CENTRAL = 0x06054b50;
    private static final int DATA_DESCRIPTOR = 0x08074b50;
    private static final int ALIGNMENT = 4;

    public static void alignZip(RandomAccessFile zip, OutputStream out) throws IOException, InvalidZipException {
        ByteBuffer end = findEndOfCentralDirectory(zip);
        int entries = end.getShort(10) & 0xffff;
        int centralSize = end.getInt(12);
        long centralOffset = end.getInt(16) & 0xffffffffL;
        if (centralOffset + centralSize > zip.length()) {
            throw new InvalidZipException("central directory lies outside the file");
        }
        ByteBuffer central = read(zip, centralOffset, centralSize);

        long written = 0;
        ByteArrayOutputStream newCentral = new ByteArrayOutputStream();
        int pos = 0;
        for (int i = 0; i < entries; i++) {
            if (pos + 46 > centralSize || central.getInt(pos) != CENTRAL_HEADER) {
                throw new InvalidZipException("bad central directory entry " + i);
            }
            int flags = central.getShort(pos + 8) & 0xffff;
            int method = central.getShort(pos + 10) & 0xffff;
            long compressedSize = central.getInt(pos + 20) & 0xffffffffL;
            int entryLength = 46 + (central.getShort(pos + 28) & 0xffff)
                    + (central.getShort(pos + 30) & 0xffff) + (central.getShort(pos + 32) & 0xffff);
            long localOffset = central.getInt(pos + 42) & 0xffffffffL;

            ByteBuffer local = read(zip, localOffset, 30);
            if (local.getInt(0) != LOCAL_HEADER) {
                throw new InvalidZipException("bad local header at " + localOffset);
            }
            int nameLength = local.getShort(26) & 0xffff;
            int extraLength = local.getShort(28) & 0xffff;
            byte[] nameAndExtra = new byte[nameLength + extraLength];
            zip.readFully(nameAndExtra);

            long dataStart = written + 30 + nameAndExtra.length;
            int padding = method == 0 ? (int) ((ALIGNMENT - dataStart % ALIGNMENT) % ALIGNMENT) : 0;
            local.putShort(28, (short) (extraLength + padding));
            out.write(local.array());
            out.write(nameAndExtra);
            out.write(new byte[padding]);

            long dataLength = compressedSize;
            if ((flags & 8) != 0) {
                long after = localOffset + 30 + nameAndExtra.length + compressedSize;
                dataLength += read(zip, after, 4).getInt(0) == DATA_DESCRIPTOR ? 16 : 12;
            }
            copy(zip, localOffset + 30 + nameAndExtra.length, dataLength, out);

            ByteBuffer entry = read(central, pos, entryLength);
            entry.putInt(42, (int) written);
            newCentral.write(entry.array());
            written += 30 + nameAndExtra.length + padding + dataLength;
            pos += entryLength;
        }

        out.write(newCentral.toByteArray());
        end.putInt(16, (int) written);
        out.write(end.array());
    }

    /** The end record, with its comment, searched for from the end of the file. */
    private static ByteBuffer findEndOfCentralDirectory(RandomAccessFile zip) throws IOException, InvalidZipException {
        long length = zip.length();
        if (length < 22) throw new InvalidZipException("too short for a zip archive");
        int tail = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer buffer = read(zip, length - tail, tail);
        for (int at = tail - 22; at >= 0; at--) {
            if (buffer.getInt(at) == END_OF_CENTRAL && at + 22 + (buffer.getShort(at + 20) & 0xffff) == tail) {
                return read(buffer, at, tail - at);
            }
        }
        throw new InvalidZipException("no end of central directory record");
    }

    private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        zip.seek(offset);
        zip.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer read(ByteBuffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer.array(), offset, bytes, 0, length);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void copy(RandomAccessFile zip, long offset, long length, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        zip.seek(offset);
        while (length > 0) {
            int n = (int) Math.min(buffer.length, length);
            zip.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
