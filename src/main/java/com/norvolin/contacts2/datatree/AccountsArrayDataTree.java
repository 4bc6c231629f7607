/*
 * Holds a root node whose children are account nodes, and converts it to and from a versioned
 * binary snapshot. Writing puts a magic int and the current version ahead of the tree's own data.
 * Parsing checks both values, then reads the root's operation byte, type byte and long id, and
 * hands the rest of the stream to the inherited child-parsing loop. Each child is built through
 * createChild, which accepts only the account type, so any other type in a snapshot aborts the
 * parse. getSnapshotBytes runs writeSnapshot into an in-memory chunk buffer.
 */
package com.norvolin.contacts2.datatree;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.AccountDataTree;
import com.norvolin.contacts2.Accounts;
import com.norvolin.contacts2.ChunkOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AccountsArrayDataTree extends ConstructedDataTree<AccountsArrayDataTree> {
    private static Logger logger = Loggers.getLogger(Accounts.class);
    
    public static final int VERSION_1    = 1;
    public static final int VERSION_2    = 2;
    public static final int VERSION_3    = 3;
    public static final int VERSION_4    = 4;
    public static final int VERSION_5    = 5;
    public static final int VERSION_6    = 6;
    public static final int VERSION_7    = 7;
    public static final int VERSION_8    = 8;
    public static final int VERSION_9    = 9;
    public static final int VERSION_10   = 10;

    
    /**
     * Written first in every snapshot; parseSnapshot rejects input whose first int differs.
     */
    public static final int MAGIC = -1396686575;
    /**
     * This is the only version parseSnapshot accepts, so changing it makes snapshots written under
     * any other number unreadable.
     */
    public static final int g_CurrentVersion = VERSION_10;
    public static final byte TYPE_ACCOUNTS_ARRAY = (byte) 0xaa;

    public AccountsArrayDataTree() {
        // Operation 1 is one of the two values parseSnapshot accepts for a root.
        this((byte) 1);
    }
    
    public AccountsArrayDataTree(byte operation) {
        // The root id is always 0 here; parseSnapshot reads the stored id and discards it.
        super(operation, TYPE_ACCOUNTS_ARRAY, 0);
    }

    public void addAccount(AccountDataTree acc) {
        // Children are appended in call order, and the inherited diff walks them assuming
        // ascending id, so accounts should be added in id order.
        addChild(acc);
    }

    @Override
    protected AbstractDataTree createChild(byte childOp, byte childType, long childId) {
        // Any other child type throws, which aborts the whole parse.
        switch (childType) {
            // account node
            case AccountDataTree.TYPE_ACCOUNT: {
                return new AccountDataTree(childOp, childId);
            }
            default:
                throw new IllegalArgumentException("Unsupported child type: " + childType);
        }
    }

    @Override
    protected AccountsArrayDataTree copyEmpty(byte operation) {
        return new AccountsArrayDataTree(operation);
    }
    
    public void writeSnapshot(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(g_CurrentVersion);
        // writeData is inherited; parseSnapshot expects it to start with the root's operation
        // byte, type byte and long id.
        writeData(out);
    }

    /**
     * Returns null if writing fails, and errors while closing are ignored. getData is called only
     * after the finally block has closed both streams.
     */
    public ChunkOutputStream.ChunkData getSnapshotBytes() {
        ChunkOutputStream cos = new ChunkOutputStream();
        DataOutputStream out = new DataOutputStream(cos);
        try {
            try {
                writeSnapshot(out);
            } catch (IOException e) {
                return null;
            }
        } finally {
            try {
                out.close();
                cos.close();
            } catch (IOException e) {
            }
        }
        return cos.getData();
    }
    
    /**
     * data must not be null, because its length is logged before anything is read.
     */
    public static AccountsArrayDataTree parseSnapshot(byte[] data) throws IOException {
        logger.d("parseSnapshot >>> data size=" + data.length + " bytes");

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        AccountsArrayDataTree accs = parseSnapshot(in);
        
        logger.d("parseSnapshot <<<");
        return accs;
    }

    public static AccountsArrayDataTree parseSnapshot(DataInputStream in) throws IOException {
        logger.d("parseSnapshot >>>");

        int magic = in.readInt();
        if (magic != MAGIC)
            throw new IllegalArgumentException("This is not accounts snapshot format.");

        int version = in.readInt();
        if (version != g_CurrentVersion)
            throw new IllegalArgumentException("Unsupported version number: " + version + ", current version: " + g_CurrentVersion);
        
        // The root header has the same layout that parseContent reads for a child: operation byte,
        // type byte, long id.
        byte op = in.readByte();
        byte type = in.readByte();
        // Only operations 1 and 2 are accepted for a root; 0 is the end marker of a child list.
        if (op != 1 && op != 2)
            throw new IllegalArgumentException("Unexpected operation: " + op);
        if (type != TYPE_ACCOUNTS_ARRAY)
            throw new IllegalArgumentException("Unexpected type: " + type + ", should be: " + TYPE_ACCOUNTS_ARRAY);
        // id of the root node is not used
        in.readLong();

        AccountsArrayDataTree accs = new AccountsArrayDataTree(op);
        // Reads children up to the zero end byte; any bytes after it are left unread.
        accs.parseContent(in);
        
        logger.d("parseSnapshot <<<");
        return accs;
    }

}
