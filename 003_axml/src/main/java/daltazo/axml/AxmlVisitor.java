/*
 * Adds the two document-level calls and passes them on only when the wrapped visitor is itself an
 * AxmlVisitor; otherwise namespaces are lost and the root goes through visitChild.
 */
package daltazo.axml;

/**
 * Visits a whole document: its namespaces, then its root element through visitFirst.
 */
public class AxmlVisitor extends NodeVisitor {

    public AxmlVisitor() {
    }

    public AxmlVisitor(NodeVisitor nv) {
        super(nv);
    }

    public NodeVisitor visitFirst(String ns, String name) {
        if (nv instanceof AxmlVisitor) return ((AxmlVisitor) nv).visitFirst(ns, name);
        return super.visitChild(ns, name);
    }

    public void visitNamespace(String prefix, String uri, int line) {
        if (nv instanceof AxmlVisitor) ((AxmlVisitor) nv).visitNamespace(prefix, uri, line);
    }
}
