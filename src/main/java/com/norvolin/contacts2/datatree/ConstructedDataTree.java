/*
 * Base class for tree nodes that own an ordered list of child nodes, adding child parsing,
 * writing, copying and diffing on top of the parent class. parseContent and writeContent are a
 * matching pair: each child is stored as its own data, and the list ends with a single zero byte
 * in the place of the next child's operation byte. Subclasses choose which node class a child
 * header maps to through createChild. diff merges two id-ordered child lists into a new node that
 * holds only the children that differ.
 */
package com.norvolin.contacts2.datatree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public abstract class ConstructedDataTree<T extends ConstructedDataTree<T>> extends AbstractDataTree<T> {
    /**
     * diff assumes this list is sorted by ascending id; nothing in this class sorts it.
     */
    protected final LinkedList<AbstractDataTree> children = new LinkedList<AbstractDataTree>();

    ConstructedDataTree(byte operation, byte type, long id) {
        super(operation, type, id);
    }
    
    @Override
    protected final void parseContent(DataInputStream in) throws IOException {
        // Each pass reads a child header (operation byte, type byte, long id), lets the child
        // parse its own content, and then appends it. A zero operation byte ends the list, so no
        // stored child can carry operation 0.
        for (;;) {
            byte childOp = in.readByte();
            if (childOp == 0)
                break;
            byte childType = in.readByte();
            long childId = in.readLong();
            AbstractDataTree child = createChild(childOp, childType, childId);
            child.parseContent(in);
            addChild(child);
        }
    }

    protected abstract AbstractDataTree createChild(byte childOp, byte childType, long childId);

    protected void addChild(AbstractDataTree child) {
        children.add(child);
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this node.
     */
    public List<AbstractDataTree> getChildren() {
        return children;
    }
    
    @Override
    public void writeContent(DataOutputStream out) throws IOException {
        for (AbstractDataTree child: children) {
            child.writeData(out);
        }
        // End marker; parseContent reads it as the zero operation byte.
        out.writeByte(0);
    }
    
    @Override
    public final T diff(T other) {
        // The parent's return value is not used, so only differences among the children make the
        // result non-null.
        super.diff(other);
        
        List<AbstractDataTree> otherChildren = other.getChildren();
        List<AbstractDataTree> myChildren = children;
        ListIterator<AbstractDataTree> myItr = myChildren.listIterator();
        ListIterator<AbstractDataTree> otherItr = otherChildren.listIterator();
        
        T diff = null;
        AbstractDataTree myChild = null;
        if (myItr.hasNext()) {
            myChild = myItr.next();
        }
        AbstractDataTree otherChild = null;
        if (otherItr.hasNext()) {
            otherChild = otherItr.next();
        }

        // both child lists are ordered by id
        while (myChild != null || otherChild != null) {
            if (otherChild == null || (myChild != null && myChild.id < otherChild.id)) {
                if (diff == null) {
                    diff = copyEmpty((byte) 2);
                }
                // A child present only in this tree is recorded as an empty copy with operation
                // -1.
                diff.addChild(myChild.copyEmpty((byte) -1));
                myChild = null;
            } else if (myChild == null || (otherChild != null && myChild.id > otherChild.id)) {
                if (diff == null) {
                    diff = copyEmpty((byte) 2);
                }
                // A child present only in the other tree is recorded as a full copy with operation
                // 1.
                diff.addChild(otherChild.copyFull((byte) 1));
                otherChild = null;
            } else {
                // Equal ids: a null child diff means the pair matches, and nothing is added.
                AbstractDataTree childDiff = myChild.diff(otherChild);
                if (childDiff != null) {
                    if (diff == null) {
                        diff = copyEmpty((byte) 2);
                    }
                    diff.addChild(childDiff);
                }
                myChild = null;
                otherChild = null;
            }
            
            // Only the consumed side advances, so an unmatched child is compared again against the
            // next child from the other list.
            if (myChild == null && myItr.hasNext()) {
                myChild = myItr.next();
            }
            if (otherChild == null && otherItr.hasNext()) {
                otherChild = otherItr.next();
            }
        }
        
        return diff;
    }
    
    @Override
    protected final void setContentFrom(T other) {
        for (AbstractDataTree child: other.children) {
            // Each child is copied through copyFull with its own operation byte and appended after
            // any children already present.
            addChild(child.copyFull(child.operation));
        }
    }
    
}
