/*
 * Records namespaces and a tree of Node objects while being visited, and serializes only in
 * toByteArray. Serialization first walks the tree to build the string pool, because every chunk
 * refers to strings by pool index. Names with resource ids come first, ordered by id, then every
 * other string in first-seen order. It then writes the pool, the resource-id map, the namespace
 * starts, the nodes depth first and the namespace ends in reverse. Finally it wraps everything in
 * the document chunk, whose size covers the whole body.
 */
package daltazo.axml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import daltazo.axml.AXMLEncoder.Attr;
import daltazo.axml.io.DataOut;

import static daltazo.axml.AxmlReader.*;

/**
 * Builds the tree as it is visited and writes it as binary Android XML in toByteArray(), so
 * attributes and children may still be added after an element's other calls.
 */
public class AxmlWriter extends AxmlVisitor {
    /**
     * namespaces and namespaceLines are parallel lists read with the same index.
     */
    private final List<String[]> namespaces = new ArrayList<>();
    private final List<Integer> namespaceLines = new ArrayList<>();
    /**
     * Each visitFirst call adds another root, and all roots are written in order.
     */
    private final List<Node> roots = new ArrayList<>();

    @Override
    public NodeVisitor visitFirst(String ns, String name) {
        Node root = new Node(ns, name);
        roots.add(root);
        return root;
    }

    @Override
    public void visitNamespace(String prefix, String uri, int line) {
        namespaces.add(new String[]{prefix, uri});
        namespaceLines.add(line);
    }

    private static class Text {
        final int line;
        final String text;

        Text(int line, String text) {
            this.line = line;
            this.text = text;
        }
    }

    /**
     * Wraps no visitor, so the inherited visitBegin, visitContentEnd and visitEnd do nothing here.
     */
    private static class Node extends NodeVisitor {
        final String ns, name;
        int line;
        final List<Attr> attrs = new ArrayList<>();
        /** Child Nodes and Texts in the order they came. */
        final List<Object> content = new ArrayList<>();

        Node(String ns, String name) {
            this.ns = ns;
            this.name = name;
        }

        @Override
        public NodeVisitor visitChild(String ns, String name) {
            // The new Node is both stored and returned, so the caller's later calls fill in the
            // tree directly.
            Node child = new Node(ns, name);
            content.add(child);
            return child;
        }

        @Override
        public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
            attrs.add(new Attr(ns, name, resourceId, type, obj));
        }

        @Override
        public void visitContentText(int line, String text) {
            // Whitespace between tags is no content, as Android's own compiler has it.
            if (text != null && !text.trim().isEmpty()) content.add(new Text(line, text));
        }

        @Override
        public void visitLineNumber(int line) {
            this.line = line;
        }
    }

    /** The string pool: attribute names with ids first, in resource-map order, then the rest. */
    private final TreeMap<Integer, String> idNames = new TreeMap<>();
    /** Each other string with its place after the names with ids. */
    private final Map<String, Integer> others = new LinkedHashMap<>();

    /**
     * The order of the add calls fixes the indexes of the other strings: the element's ns and
     * name, then its attributes, then its content. The attributes are sorted in place, so
     * writeNode later writes them in the same order that nameIndex assumes. When two names share
     * one id, putIfAbsent keeps the first one seen.
     */
    private void collect(Node node) {
        add(node.ns);
        add(node.name);
        // Long.compare avoids int overflow and puts Long.MAX_VALUE after every id. List.sort is
        // stable, which is why the attributes without ids keep their order.
        node.attrs.sort((a, b) -> Long.compare(sortKey(a), sortKey(b)));
        for (Attr attr : node.attrs) {
            add(attr.ns);
            if (attr.resourceId >= 0) {
                idNames.putIfAbsent(attr.resourceId, attr.name);
            } else {
                add(attr.name);
            }
            // Only string values enter the pool; booleans and integers are written inline as data.
            if (attr.type == TYPE_STRING) add((String) attr.value);
        }
        for (Object item : node.content) {
            if (item instanceof Node) collect((Node) item);
            else add(((Text) item).text);
        }
    }

    /** Attributes with ids come first, by id; the others keep their order after them. */
    private static long sortKey(Attr attr) {
        return attr.resourceId >= 0 ? attr.resourceId : Long.MAX_VALUE;
    }

    /**
     * The value is the string's position among the others. The first string added gets 0, and a
     * repeated string keeps its first index.
     */
    private void add(String s) {
        if (s != null) others.putIfAbsent(s, others.size());
    }

    /**
     * Other strings follow the id names. Example: with 3 id names, the first other string added
     * gets index 3.
     */
    private int index(String s) {
        return s == null ? -1 : idNames.size() + others.get(s);
    }

    private int nameIndex(Attr attr) {
        // An id name's index is the number of smaller ids in the map, which is its place in the
        // sorted head of the pool. Example: ids 5, 9 and 12 give id 9 the index 1. The resource-id
        // chunk lists the ids in the same order, so the reader maps index 1 back to 9.
        return attr.resourceId >= 0 ? idNames.headMap(attr.resourceId).size() : index(attr.name);
    }

    public byte[] toByteArray() throws IOException {
        // Clearing both maps lets toByteArray run again and rebuild the pool from the current
        // tree.
        idNames.clear();
        others.clear();
        // Namespace strings are added before the tree, so they take the first indexes among the
        // other strings.
        for (String[] ns : namespaces) {
            add(ns[0]);
            add(ns[1]);
        }
        for (Node root : roots) collect(root);
        List<String> pool = new ArrayList<>(idNames.values());
        pool.addAll(others.keySet());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOut out = new DataOut(body);
        writeStringPool(out, pool);
        // Header size 8, and a total of 8 plus 4 bytes per id. The TreeMap yields the ids in
        // ascending order, matching the head of the pool.
        out.writeShort(CHUNK_RESOURCE_IDS);
        out.writeShort(8);
        out.writeInt(8 + 4 * idNames.size());
        for (int id : idNames.keySet()) out.writeInt(id);
        for (int i = 0; i < namespaces.size(); i++) {
            writeNamespace(out, CHUNK_START_NAMESPACE, i);
        }
        for (Node root : roots) writeNode(out, root);
        // Ends are written in reverse so that the namespace scopes nest.
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            writeNamespace(out, CHUNK_END_NAMESPACE, i);
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOut file = new DataOut(result);
        file.writeShort(CHUNK_XML);
        file.writeShort(8);
        // Every inner chunk is a multiple of 4 bytes: the padded pool, the id map, and the 24-,
        // 28- and 36 + 20n-byte tree chunks. So the whole document, 8 plus the body, is a multiple
        // of 4 too.
        file.writeInt(8 + body.size());
        file.writeBytes(body.toByteArray());
        return result.toByteArray();
    }

    private void writeNamespace(DataOut out, int type, int i) throws IOException {
        // Namespace chunks are 24 bytes: the 16-byte header plus the prefix and uri indexes. Start
        // and end carry the same fields.
        writeNodeHeader(out, type, 24, namespaceLines.get(i));
        out.writeInt(index(namespaces.get(i)[0]));
        out.writeInt(index(namespaces.get(i)[1]));
    }

    /**
     * Every tree chunk starts with type, header size 16, total size, line and comment index; -1
     * marks no comment.
     */
    private static void writeNodeHeader(DataOut out, int type, int size, int line) throws IOException {
        out.writeShort(type);
        out.writeShort(16);
        out.writeInt(size);
        out.writeInt(line);
        out.writeInt(-1); // no comment
    }

    private void writeNode(DataOut out, Node node) throws IOException {
        // 36 bytes is the 16-byte header, the ns and name indexes (8) and six shorts (12); each
        // attribute adds 20. Example: 3 attributes give 96.
        writeNodeHeader(out, CHUNK_START_TAG, 36 + 20 * node.attrs.size(), node.line);
        out.writeInt(index(node.ns));
        out.writeInt(index(node.name));
        // The reader finds the first attribute at start + 16 + 20, right after the fields written
        // here.
        out.writeShort(20); // attributes start
        out.writeShort(20); // attribute size
        out.writeShort(node.attrs.size());
        out.writeShort(0); // id, class and style attribute indexes: none
        out.writeShort(0);
        out.writeShort(0);
        for (Attr attr : node.attrs) {
            out.writeInt(index(attr.ns));
            out.writeInt(nameIndex(attr));
            int data;
            // A string value puts its pool index in both raw and data; other types write -1 as
            // raw.
            if (attr.type == TYPE_STRING) {
                data = index((String) attr.value);
                out.writeInt(data);
            } else {
                // true becomes -1, with all bits set, and false becomes 0. Any other type must
                // carry an Integer, or the cast throws ClassCastException.
                data = attr.type == TYPE_BOOLEAN ? ((Boolean) attr.value ? -1 : 0) : (Integer) attr.value;
                out.writeInt(-1);
            }
            // A typed value: size 8, a zero byte, the type byte, then the 4-byte data.
            out.writeShort(8);
            out.writeBytes(new byte[]{0, (byte) attr.type});
            out.writeInt(data);
        }
        for (Object item : node.content) {
            if (item instanceof Node) {
                writeNode(out, (Node) item);
            } else {
                Text text = (Text) item;
                // A text chunk is 28 bytes: the 16-byte header, the string index and an 8-byte
                // typed value left empty.
                writeNodeHeader(out, CHUNK_TEXT, 28, text.line);
                out.writeInt(index(text.text));
                out.writeShort(8);
                out.writeShort(0); // an empty value
                out.writeInt(0);
            }
        }
        // The end tag repeats the element's line, ns and name in 24 bytes.
        writeNodeHeader(out, CHUNK_END_TAG, 24, node.line);
        out.writeInt(index(node.ns));
        out.writeInt(index(node.name));
    }

    /** Writes a string pool chunk holding the strings in this order, padded to 4 bytes. */
    static void writeStringPool(DataOut out, List<String> strings) throws IOException {
        StringItems items = new StringItems();
        for (String s : strings) items.add(new StringItem(s));
        items.prepare();
        int size = 8 + items.getSize();
        // Pads to the next multiple of 4: a size of 58 gets 2 bytes. The outer % 4 keeps an
        // aligned size such as 60 from getting 4.
        int padding = (4 - size % 4) % 4;
        out.writeShort(CHUNK_STRINGS);
        out.writeShort(28);
        out.writeInt(size + padding);
        items.write(out);
        out.writeBytes(new byte[padding]);
    }
}
