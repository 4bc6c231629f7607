/*
 * The root node of the groups tree, keeping its children sorted by id and indexed in a map by the
 * same id. load() queries the contacts provider for groups that are not deleted and skips a few
 * special groups. It maps each row's account to an account id and its title and system id to a
 * local group id. Rows sharing a local id are merged into one GroupDataTree holding several raw
 * groups. parseSnapshot() checks and skips the root header, then parses the children.
 */
package com.norvolin.contacts2.datatree;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.Accounts;
import com.norvolin.contacts2.ContactsService2;
import com.norvolin.contacts2.Groups;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.ListIterator;

public class GroupsArrayDataTree extends ConstructedDataTree<GroupsArrayDataTree> {
    public static final byte TYPE_GROUPS_ARRAY = (byte)0xBB;
    @SuppressWarnings({"UtilityClass"})
    static Logger logger = Loggers.getLogger(GroupsArrayDataTree.class);
    private static final String ORDER_ID_ASC = "_id ASC";
    private static final String GROUP_NAME_STARRED_IN_ANDROID = "Starred in Android";
    private static final String GROUP_SYSTEM_ID_CONTACTS = "Contacts";
    private static final String KEY_SYSTEM_ID = "system_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_VISIBLE = "group_visible";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_ACCOUNT_TYPE = "account_type";
    private static final String[] PROJECTION_GROUPS = new String[]{
            "_id",
            KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE,
            KEY_TITLE, KEY_VISIBLE, KEY_SYSTEM_ID, "data_set"
    };
    private static final String[] PROJECTION_GROUPS_BEFORE_ICS = new String[]{
            "_id",
            KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE,
            KEY_TITLE, KEY_VISIBLE, KEY_SYSTEM_ID
    };
    private static final String HUAWEI_MANUFACTURER = "HUAWEI";
    // Huawei has group with _ID==1, need to skip it
    private static final long HUAWEI_GROUP_ID = 1L;
    private static final String SKYPE_ACCOUNT_TYPE = "com.skype.contacts.sync";
    private static final String SELECTION_GROUP_NOT_DELETED = "deleted=0";
    /**
     * Filled only by addChild and read by load() to find an existing group for a local id, so rows
     * sharing an id end up in one node.
     */
    private HashMap<Long, GroupDataTree> groupsById = new HashMap<Long, GroupDataTree>();

    private int queryNumber;

    public void setQueryNumber(int queryNumber) {
        this.queryNumber = queryNumber;
    }

    public int getQueryNumber() {
        return this.queryNumber ;
    }

    public GroupsArrayDataTree(byte operation) {
        super(operation, TYPE_GROUPS_ARRAY, 0);
    }

    public GroupsArrayDataTree() {
        this((byte) 1);
    }

    public void addGroup(GroupDataTree g) {
        addChild(g);
    }

    /**
     * Walks back from the end until it meets a smaller id, then inserts after it. For ids [2,5,9],
     * adding 7 passes 9, stops at 5, steps forward again, and yields [2,5,7,9]. If no smaller id
     * exists the iterator ends at the front, so adding 1 gives [1,2,5,9]. An equal id also lands
     * before the existing one. The map entry for a repeated id is replaced.
     */
    @Override
    protected void addChild(AbstractDataTree element) {
        // Need to insert in sorted order!
        int n = children.size();
        if (n == 0)
            children.add(element);
        else { // n > 0
            final ListIterator<AbstractDataTree> it = children.listIterator(n);
            AbstractDataTree e;
            while (it.hasPrevious()) {
                e = it.previous();
                if (e.id < element.id) {
                    it.next();
                    break;
                }
            }
            it.add(element);
        }

        groupsById.put(element.id, (GroupDataTree)element);
    }

    @Override
    protected AbstractDataTree createChild(byte operation, byte type, long id) {
        if (type != GroupDataTree.TYPE_GROUP) {
            throw new IllegalArgumentException("Unsupported child type: " + type);
        }
        return new GroupDataTree(operation, id);
    }

    @Override
    protected GroupsArrayDataTree copyEmpty(byte operation) {
        return new GroupsArrayDataTree(operation);
    }

    /**
     * The header is an operation byte, which must be 1 or 2, then a type byte, which must be
     * TYPE_GROUPS_ARRAY, then an id long that is skipped. The children are then read by
     * parseContent into a node built with the header's operation.
     */
    public static GroupsArrayDataTree parseSnapshot(DataInputStream in) throws IOException {
        byte op = in.readByte();
        byte type = in.readByte();
        if (op != 1 && op != 2)
            throw new IllegalArgumentException("Unexpected operation: " + op);
        if (type != TYPE_GROUPS_ARRAY)
            throw new IllegalArgumentException("Unexpected type: " + type
                    + ", should be: " + TYPE_GROUPS_ARRAY);
        // id of the root node is not used
        in.readLong();
        GroupsArrayDataTree r = new GroupsArrayDataTree(op);
        r.parseContent(in);
        return r;
    }

    /**
     * Failures are logged and rethrown to the caller, and the cursor is closed in every case. Each
     * call takes the next value of the shared ContactsService2 query counter. A null or empty
     * cursor yields an empty root.
     */
    public static GroupsArrayDataTree load(ContentResolver cr) throws Exception {
        logger.d("loadGroups >>>");
        Cursor c = null;
        GroupsArrayDataTree groups = new GroupsArrayDataTree((byte) 1);
        try {
            int groupCount = 0;
            logger.d("loadGroups: querying groups...");
            c = query(cr);
            groups.setQueryNumber( ContactsService2.queryNumber.incrementAndGet());
            if (c != null && c.moveToFirst()) {
                long rawGroupId;
                String title, systemId, accountName, accountType;
                boolean isVisible;
                // Column 6 exists only in PROJECTION_GROUPS. It is read only from
                // ICE_CREAM_SANDWICH on, the same test query() uses.
                final int dataSetColumn = 6; // see PROJECTION_GROUPS
                for (; !c.isAfterLast(); c.moveToNext()) {
                    // Counted before the skip test, so the logged total includes rows that are
                    // skipped below.
                    ++groupCount;
                    rawGroupId = c.getLong(0);
                    accountName = c.getString(1);
                    accountType = c.getString(2);
                    title = c.getString(3);
                    isVisible = c.getInt(4) != 0;
                    systemId = c.getString(5);
                    // Rows are dropped if the title is the "Starred in Android" name or the system
                    // id is "Contacts". They are also dropped if the row has _id 1 on a HUAWEI
                    // device at ICE_CREAM_SANDWICH or later. The last case is a Skype sync account
                    // group whose title equals its account name.
                    if (GROUP_NAME_STARRED_IN_ANDROID.equals(title)
                            || GROUP_SYSTEM_ID_CONTACTS.equals(systemId)
                            || (HUAWEI_GROUP_ID == rawGroupId
                                    && (HUAWEI_MANUFACTURER.equals(Build.MANUFACTURER)
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                            || (SKYPE_ACCOUNT_TYPE.equals(accountType)
                                    && TextUtils.equals(accountName, title))) {
                        // just skip these groups
                        continue;
                    }
                    String accountDataSet = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        accountDataSet = c.getString(dataSetColumn);
                    }

                    // Example: two rows from different accounts with the same title and system id
                    // map to one local id. The first row creates the group and keeps its title and
                    // visibility, and the second only adds its (account id, raw id) pair.
                    int accountId = Accounts.getAccountId(accountName, accountType, accountDataSet, null);
                    long localGroupId = Groups.getGroupId(title, systemId);
                    GroupDataTree group = groups.groupsById.get(localGroupId);
                    if (group == null) {
                        group = new GroupDataTree(localGroupId, title, isVisible, systemId);
                        groups.addGroup(group);
                    }
                    group.addRawGroup(accountId, rawGroupId);
                }
            }
            logger.d("loadGroups: loaded " + groupCount + " groups");
        } catch (Exception e) {
            logger.e("loadGroups: failed: " + e, e);
            throw e;
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Throwable e) {
                // ignore
            }
            logger.d("loadGroups <<<");
        }
        return groups;
    }

    /**
     * Selects groups that are not deleted in ascending _id order; the data_set column is requested
     * only from ICE_CREAM_SANDWICH on, matching the version test in load().
     */
    static Cursor query(ContentResolver cr) {
         String[] projection = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                 ? PROJECTION_GROUPS_BEFORE_ICS
                 : PROJECTION_GROUPS;
       return cr.query(ContactsContract.Groups.CONTENT_URI, projection, SELECTION_GROUP_NOT_DELETED, null, ORDER_ID_ASC);
   }
}
