/*
 * Base of the serializable data tree nodes. Each node carries an operation, a type byte and an id
 * that never change, and subclasses supply how the content is copied, parsed and written. copyFull
 * makes a node of the same kind with a new operation: it asks the subclass for an empty copy and
 * then fills in its content. writeData frames that content with the fixed header, and diff here
 * only checks that both nodes share id and type.
 */
package com.norvolin.contacts2.datatree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every data tree node. A node is written as its operation byte, its type byte and its
 * 8-byte id, followed by its content. Operations: 1 ADD, 2 UPDATE, -1 DELETE; 0 ends a child list.
 */
public abstract class AbstractDataTree<T extends AbstractDataTree<T>> {
    public final byte operation;
    public final byte nodeType;
    public final long id;

    protected AbstractDataTree(byte operation, byte type, long id) {
        this.operation = operation;
        this.nodeType = type;
        this.id = id;
    }

    /**
     * Checks that the other node is the same node (same id and type). Subclasses build the
     * actual difference; this base returns null.
     */
    public T diff(T other) {
        // Nodes with the same id but a different type byte are refused too, as are nodes with ids
        // 5 and 6 whatever their type.
        if (other == null || other.id != id || other.nodeType != nodeType)
            throw new IllegalArgumentException("Cannot diff " + this + " with " + other);
        return null;
    }

    /**
     * A copy with the given operation and the whole content of this node.
     */
    @SuppressWarnings("unchecked")
    public T copyFull(byte op) {
        T copy = copyEmpty(op);
        copy.setContentFrom((T) this);
        return copy;
    }

    protected abstract T copyEmpty(byte op);

    protected abstract void setContentFrom(T other);

    protected abstract void parseContent(DataInputStream in) throws IOException;

    protected abstract void writeContent(DataOutputStream out) throws IOException;

    /**
     * The content is written for every operation, DELETE included, because the reader always
     * parses it.
     */
    public void writeData(DataOutputStream out) throws IOException {
        out.writeByte(operation);
        out.writeByte(nodeType);
        out.writeLong(id);
        writeContent(out);
    }
}
