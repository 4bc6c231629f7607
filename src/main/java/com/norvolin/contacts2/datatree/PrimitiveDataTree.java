/*
 * Base for leaf nodes. diff yields null when the content is equal, or else a full copy of the
 * newer node tagged with operation 2, which logd prints as UPDATE. It also provides null-aware
 * string writing and reading.
 */
package com.norvolin.contacts2.datatree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PrimitiveDataTree<T extends PrimitiveDataTree<T>>
        extends AbstractDataTree<T> {
    protected PrimitiveDataTree(byte operation, byte type, long id) {
        super(operation, type, id);
    }

    @Override
    public final T diff(T direct) {
        super.diff(direct);
        // The returned copy comes from the argument, so the delta carries the new values; a null
        // result means nothing changed.
        return contentEquals(direct) ? null : direct.copyFull((byte) 2);
    }

        //-- writing/ reading util --//

    public static void writeStringMaybeNull(DataOutputStream out, String s) throws IOException {
        // A boolean flag comes first, true followed by the UTF string or false alone for null;
        // readStringMaybeNull reads the same pair.
        if (s != null) {
            out.writeBoolean(true);
            out.writeUTF(s);
        } else {
            out.writeBoolean(false);
        }
    }

    protected String readStringMaybeNull(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public abstract boolean contentEquals(T other);
}
