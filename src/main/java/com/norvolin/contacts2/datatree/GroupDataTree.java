/*
 * A leaf node for one contact group, holding its title, visibility, system id and the (account id,
 * raw group id) pairs merged into it. Reading and writing use one fixed field order, and copying
 * and content comparison let the shared diff logic detect changed groups.
 */
package com.norvolin.contacts2.datatree;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GroupDataTree extends PrimitiveDataTree<GroupDataTree> {
    /**
     * Type tag handed to the base constructor; GroupsArrayDataTree.createChild accepts no other
     * tag for its children.
     */
    public static final byte TYPE_GROUP = (byte) 0xBA;

    static final class RawGroupInfo {
        final int accountId;
        final long rawGroupId;

        RawGroupInfo(int accountId, long rawGroupId) {
            this.accountId = accountId;
            this.rawGroupId = rawGroupId;
        }

        @Override
        public String toString() {
            return "{" + accountId + ":" + rawGroupId + "}";
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof RawGroupInfo) {
                RawGroupInfo r = (RawGroupInfo) o;
                result = r.accountId == accountId && r.rawGroupId == rawGroupId;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal pairs hash alike; the cast keeps only
            // the low 32 bits of rawGroupId.
            return 90134324 * accountId + 199675253 * (int) rawGroupId;
        }
    }

    String title;
    boolean isVisible;
    String systemId;
    final ArrayList<RawGroupInfo> rawGroups = new ArrayList<RawGroupInfo>();

    GroupDataTree(byte operation, long id) {
        super(operation, TYPE_GROUP, id);
    }

    GroupDataTree(long id, String title, boolean isVisible, String systemId) {
        // Operation 1 is what logd prints as ADD.
        this((byte) 1, id);
        this.title = title;
        this.isVisible = isVisible;
        this.systemId = systemId;
    }

    void addRawGroup(int accountId, long rawGroupId) {
        RawGroupInfo r = new RawGroupInfo(accountId, rawGroupId);
        rawGroups.add(r);
    }

    @Override
    protected void parseContent(DataInputStream in) throws IOException {
        title = readStringMaybeNull(in);
        isVisible = in.readBoolean();
        systemId = readStringMaybeNull(in);
        int count = in.readInt();
        rawGroups.clear();
        for (int i = count; i > 0; --i) {
            int accId = in.readInt();
            long rgId = in.readLong();
            addRawGroup(accId, rgId);
        }
    }

    @Override
    protected void writeContent(DataOutputStream out) throws IOException {
        writeStringMaybeNull(out, title);
        out.writeBoolean(isVisible);
        writeStringMaybeNull(out, systemId);
        out.writeInt(rawGroups.size());
        for (RawGroupInfo i : rawGroups) {
            out.writeInt(i.accountId);
            out.writeLong(i.rawGroupId);
        }
    }

    @Override
    protected GroupDataTree copyEmpty(byte operation) {
        return new GroupDataTree(operation, id);
    }

    @Override
    protected void setContentFrom(GroupDataTree src) {
        title = src.title;
        isVisible = src.isVisible;
        systemId = src.systemId;
        rawGroups.clear();
        rawGroups.addAll(src.rawGroups);
    }

    @Override
    public boolean contentEquals(GroupDataTree other) {
        return other.isVisible == isVisible
                && TextUtils.equals(other.title, title)
                && TextUtils.equals(other.systemId, systemId)
                && (rawGroups.equals(other.rawGroups));
    }

    @Override
    public String toString() {
        return "Group[id=" + id + " title=" + title + " isVisible=" + isVisible
                + " systemId=" + systemId
                + " rawGroups=" + rawGroups
                + "]";
    }
}
