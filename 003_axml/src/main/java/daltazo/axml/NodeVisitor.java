/*
 * Forms a delegation chain: a subclass overrides the calls it cares about and calls super for the
 * rest, so visitors can sit between a reader and a writer to filter or edit the tree.
 */
package daltazo.axml;

/**
 * Visits one element of a binary XML tree. Each call is handed on to the wrapped visitor, when
 * there is one; visitChild gives null without one, which drops that child and all inside it.
 */
public class NodeVisitor {
    /**
     * Protected so subclasses such as AxmlVisitor can reach the delegate directly.
     */
    protected NodeVisitor nv;

    public NodeVisitor() {
    }

    public NodeVisitor(NodeVisitor nv) {
        this.nv = nv;
    }

    public void visitBegin() {
        if (nv != null) nv.visitBegin();
    }

    /**
     * AxmlReader answers a null child by skipping that element's attributes and treating its
     * children as dropped.
     */
    public NodeVisitor visitChild(String ns, String name) {
        return nv == null ? null : nv.visitChild(ns, name);
    }

    /**
     * type is the value's type code: obj is a String for TYPE_STRING, a Boolean for TYPE_BOOLEAN
     * and an Integer otherwise. A negative resourceId means that the name has none.
     */
    public void visitContentAttr(String ns, String name, int resourceId, int type, Object obj) {
        if (nv != null) nv.visitContentAttr(ns, name, resourceId, type, obj);
    }

    public void visitContentEnd() {
        if (nv != null) nv.visitContentEnd();
    }

    public void visitContentText(int line, String text) {
        if (nv != null) nv.visitContentText(line, text);
    }

    public void visitEnd() {
        if (nv != null) nv.visitEnd();
    }

    public void visitLineNumber(int line) {
        if (nv != null) nv.visitLineNumber(line);
    }
}
