/*
 * Parses the chunks of an Android binary XML document in one forward pass. The string pool and
 * resource-id map are stored when they arrive and used to resolve every later index. Namespace
 * starts go to the AxmlVisitor, the first start tag goes to visitFirst, and later tags go to
 * visitChild on the innermost open element. A stack of open visitors lets each end tag close the
 * right one. Attribute values become a String, Boolean or Integer by their type code. Each chunk
 * is left by its declared size, so unknown chunks and extra bytes are skipped.
 */
package daltazo.axml;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import daltazo.axml.io.DataIn;

/**
 * Reads binary Android XML and replays it to an AxmlVisitor: the namespaces, then each element
 * with its attributes, children and text.
 */
public class AxmlReader {
    /**
     * AxmlWriter uses these codes through a static import, so reader and writer always agree on
     * them.
     */
    static final int CHUNK_XML = 0x0003;
    static final int CHUNK_STRINGS = 0x0001;
    static final int CHUNK_RESOURCE_IDS = 0x0180;
    static final int CHUNK_START_NAMESPACE = 0x0100;
    static final int CHUNK_END_NAMESPACE = 0x0101;
    static final int CHUNK_START_TAG = 0x0102;
    static final int CHUNK_END_TAG = 0x0103;
    static final int CHUNK_TEXT = 0x0104;

    /**
     * Only these two value types get a non-Integer object; every other type is handed over as the
     * raw int.
     */
    static final int TYPE_STRING = 3;
    static final int TYPE_BOOLEAN = 18;

    private final byte[] data;

    public AxmlReader(byte[] data) {
        this.data = data;
    }

    public void accept(AxmlVisitor visitor) throws IOException {
        DataIn in = new DataIn(data);
        // The document header is type, header size and total size; the header size is read and
        // ignored.
        if (in.readUShortx() != CHUNK_XML) {
            throw new IOException("not a binary XML document");
        }
        in.readUShortx();
        // The declared total is capped at the array length, so the loop never tries to start a
        // chunk past the data.
        int end = Math.min(in.readIntx(), data.length);
        StringItems strings = new StringItems();
        int[] resourceIds = new int[0];
        // The open elements' visitors; DROPPED stands for a dropped element.
        Deque<NodeVisitor> open = new ArrayDeque<>();
        boolean rootSeen = false;
        while (in.getCurrentPosition() < end) {
            int start = in.getCurrentPosition();
            int type = in.readUShortx();
            in.readUShortx(); // header size
            int size = in.readIntx();
            // A size below the 8-byte chunk header would never move the position forward: with
            // size 0, in.move(start + size) would re-read the same chunk forever.
            if (size < 8) throw new IOException("bad chunk size " + size + " at " + start);
            switch (type) {
                case CHUNK_STRINGS:
                    strings.read(in, size);
                    break;
                case CHUNK_RESOURCE_IDS:
                    // After the 8-byte header, each id takes 4 bytes, so a 24-byte chunk holds 4
                    // ids. Id i belongs to string i of the pool, which is how attribute names get
                    // their resource id below.
                    resourceIds = new int[(size - 8) / 4];
                    for (int i = 0; i < resourceIds.length; i++) resourceIds[i] = in.readIntx();
                    break;
                case CHUNK_START_NAMESPACE: {
                    int line = in.readIntx();
                    in.readIntx(); // comment
                    String prefix = string(strings, in.readIntx());
                    visitor.visitNamespace(prefix, string(strings, in.readIntx()), line);
                    break;
                }
                case CHUNK_START_TAG: {
                    int line = in.readIntx();
                    in.readIntx(); // comment
                    String ns = string(strings, in.readIntx());
                    String name = string(strings, in.readIntx());
                    NodeVisitor child;
                    // The first start tag is the root. rootSeen is never reset, so a later
                    // top-level element goes to visitChild of the top of the stack, or is dropped
                    // when the stack is empty and peek gives null.
                    if (!rootSeen) {
                        rootSeen = true;
                        child = visitor.visitFirst(ns, name);
                    } else {
                        NodeVisitor parent = open.peek();
                        child = parent == null ? null : parent.visitChild(ns, name);
                    }
                    // A dropped element is still pushed, so its end tag pops exactly one entry and
                    // the nesting stays balanced. The break skips its attributes. Its children
                    // find DROPPED on top, whose visitChild gives null because it wraps nothing.
                    open.push(child == null ? DROPPED : child);
                    if (child == null) break;
                    // The attribute offset counts from start + 16, the end of the common chunk
                    // header plus line and comment. Example: with start 100, attrStart 20 and
                    // attrSize 20, attribute 1 begins at 100 + 16 + 20 + 20 = 156.
                    int attrStart = in.readUShortx();
                    int attrSize = in.readUShortx();
                    int attrCount = in.readUShortx();
                    child.visitBegin();
                    child.visitLineNumber(line);
                    for (int i = 0; i < attrCount; i++) {
                        in.move(start + 16 + attrStart + i * attrSize);
                        String attrNs = string(strings, in.readIntx());
                        int nameIndex = in.readIntx();
                        int raw = in.readIntx();
                        in.readUShortx(); // value size
                        in.readUByte(); // res0
                        int valueType = in.readUByte();
                        int value = in.readIntx();
                        // nameIndex is a pool index; only names within the resource map's length
                        // have an id, and all others get -1.
                        int id = nameIndex >= 0 && nameIndex < resourceIds.length ? resourceIds[nameIndex] : -1;
                        Object obj;
                        if (valueType == TYPE_STRING) {
                            // The raw string index is preferred; a raw of -1 falls back to the
                            // typed data.
                            obj = string(strings, raw >= 0 ? raw : value);
                        } else if (valueType == TYPE_BOOLEAN) {
                            // Any nonzero data counts as true; AxmlWriter writes true as -1.
                            obj = value != 0;
                        } else {
                            obj = value;
                        }
                        child.visitContentAttr(attrNs, string(strings, nameIndex), id, valueType, obj);
                    }
                    child.visitContentEnd();
                    break;
                }
                case CHUNK_END_TAG: {
                    // An end tag with no open element makes ArrayDeque.pop throw
                    // NoSuchElementException; for a dropped element, DROPPED.visitEnd does
                    // nothing.
                    open.pop().visitEnd();
                    break;
                }
                case CHUNK_TEXT: {
                    int line = in.readIntx();
                    in.readIntx(); // comment
                    String text = string(strings, in.readIntx());
                    NodeVisitor parent = open.peek();
                    // Text outside every element is ignored.
                    if (parent != null) parent.visitContentText(line, text);
                    break;
                }
                default:
                    // End of a namespace and unknown chunks carry nothing to visit.
                    break;
            }
            // Jumping by the declared size, whatever was read, also undoes the moves the attribute
            // loop made.
            in.move(start + size);
        }
    }

    /** Stands in the stack for a dropped element: it visits nothing and drops its children. */
    private static final NodeVisitor DROPPED = new NodeVisitor();

    /**
     * Gives null both for -1, meaning no string, and for any index outside the pool.
     */
    private static String string(StringItems strings, int index) {
        return index < 0 || index >= strings.size() ? null : strings.get(index).data;
    }
}
