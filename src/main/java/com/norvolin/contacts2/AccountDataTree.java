/*
 * Holds one contacts account as a tree node of type TYPE_ACCOUNT and serializes it to and from a
 * stream. A node is built either from an Android Account plus its AccountType, which also gets or
 * creates the numeric id through Accounts.getAccountId, or empty from an operation byte and an id,
 * after which parseContent fills the fields. writeContent and parseContent share one field order,
 * so a change to one must be made to the other. copyEmpty makes a content-less node with the same
 * id, setContentFrom fills one node from another, and contentEquals compares content without the
 * id.
 */
package com.norvolin.contacts2;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.accounts.model.AccountType;
import com.norvolin.contacts2.datatree.PrimitiveDataTree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AccountDataTree extends PrimitiveDataTree<AccountDataTree> {
    public static final byte TYPE_ACCOUNT = -84; // type(byte) = 0xAC
    
    private static final Logger logger = Loggers.getLogger(Accounts.class);
    
    // Input: accountName, accountType, dataSet.
    // The meaning should corespond (approximately!) to RawContacts.accountName,
    // RawContacts.accountType, RawContacts.dataSet
    private String type;
    private String dataSet;
    private String name;
    
    // Input from AccountType
    private String resPackage; // AccountType.syncAdapterPackageName
    /**
     * Display label of the account type; when built from an AccountType a missing label becomes
     * the empty string rather than null.
     */
    private String title;
    private int iconResId;
    private boolean areContactsWritable;
    private boolean isPhoneOnly;
    private boolean areGroupsEditable;
    
    /**
     * Creates a node whose fields stay null, false or 0 until parseContent or setContentFrom fills
     * them; copyEmpty uses it with the same id.
     */
    public AccountDataTree(byte operation, long id) {
        super(operation, TYPE_ACCOUNT, id);
    }
    
    /**
     * Passes operation 1 and an id looked up by name, type and data set; that lookup creates a new
     * id when the triple is unknown, and for some account types also registers a local contacts
     * account. The label is read through the context.
     */
    public AccountDataTree(Account account, AccountType accountType, Context context) {
        this((byte) 1, Accounts.getAccountId(account.name, account.type, accountType.dataSet, context));
        logger.d("new AccountDataTree()");

        // A name and a type that both equal the "null" sentinel string mean the account has
        // neither, so both are kept as real nulls; if only one of them is "null", both are kept as
        // given.
        if ("null".equals(account.name) && "null".equals(account.type)) {
            name = null;
            type = null;
        } else {
            name = account.name;
            type = account.type;
        }
        this.dataSet = accountType.dataSet;

        this.resPackage = accountType.syncAdapterPackageName;
        CharSequence label = accountType.getDisplayLabel(context);
        this.title = label == null ? "" : label.toString();
        this.iconResId = accountType.iconRes;
        this.areContactsWritable = accountType.areContactsWritable();
        this.isPhoneOnly = accountType.isPhoneOnly();
        this.areGroupsEditable = accountType.isGroupMembershipEditable();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
    
    public String getDataSet() {
        return dataSet;
    }

    public boolean isPhoneOnly() {
        return isPhoneOnly;
    }

    public boolean areContactsWritable() {
        return areContactsWritable;
    }
    
    public boolean areGroupsEditable() {
        return areGroupsEditable;
    }
    
    /**
     * Reads in the exact order writeContent writes: the three key strings, the two strings taken
     * from the account type, an int and three booleans. Any reordering breaks reading data written
     * before.
     */
    @Override
    protected void parseContent(DataInputStream dis) throws IOException {
        type = readStringMaybeNull(dis);
        dataSet = readStringMaybeNull(dis);
        name = readStringMaybeNull(dis);
        
        resPackage = readStringMaybeNull(dis);
        title = readStringMaybeNull(dis);
        iconResId = dis.readInt();
        areContactsWritable = dis.readBoolean();
        isPhoneOnly = dis.readBoolean();
        areGroupsEditable = dis.readBoolean();
        
        logger.d("parseContent: id=" + id
                + " type=" + type
                + " dataSet=" + dataSet
                + " name=" + name
                + " resPackage=" + resPackage
                + " title=" + title
                + " iconResId=" + iconResId
                + " areContactsWritable=" + areContactsWritable
                + " isPhoneOnly=" + isPhoneOnly
                + " areGroupsEditable=" + areGroupsEditable);
    }

    /**
     * This order is the format parseContent expects. Strings go through writeStringMaybeNull, so a
     * null name or type can be written.
     */
    @Override
    protected void writeContent(DataOutputStream dos) throws IOException {
        writeStringMaybeNull(dos, type);
        writeStringMaybeNull(dos, dataSet);
        writeStringMaybeNull(dos, name);

        writeStringMaybeNull(dos, resPackage);
        writeStringMaybeNull(dos, title);
        dos.writeInt(iconResId);
        dos.writeBoolean(areContactsWritable);
        dos.writeBoolean(isPhoneOnly);
        dos.writeBoolean(areGroupsEditable);
    }
    
    /**
     * Keeps this node's id and takes the new operation; the content is left empty for
     * setContentFrom to fill.
     */
    @Override
    protected AccountDataTree copyEmpty(byte op) {
        return new AccountDataTree(op, id);
    }

    /**
     * Copies every content field but neither the id nor the operation, which this node keeps.
     */
    @Override
    protected void setContentFrom(AccountDataTree acc) {
        this.type = acc.type;
        this.dataSet = acc.dataSet;
        this.name = acc.name;
        
        this.resPackage = acc.resPackage;
        this.title = acc.title;
        this.iconResId = acc.iconResId;
        this.areContactsWritable = acc.areContactsWritable;
        this.isPhoneOnly = acc.isPhoneOnly;
        this.areGroupsEditable = acc.areGroupsEditable;
    }

    /**
     * Compares all nine content fields and ignores the id. TextUtils.equals counts two nulls as
     * equal, so two accounts with null name and type match.
     */
    @Override
    public boolean contentEquals(AccountDataTree acc) {
        return TextUtils.equals(acc.type, this.type)
                && TextUtils.equals(acc.dataSet, this.dataSet)
                && TextUtils.equals(acc.name, this.name)
                && TextUtils.equals(acc.resPackage, this.resPackage)
                && TextUtils.equals(acc.title, this.title)
                && acc.iconResId == this.iconResId
                && acc.areContactsWritable == this.areContactsWritable
                && acc.isPhoneOnly == this.isPhoneOnly
                && acc.areGroupsEditable == this.areGroupsEditable
                ;
    }

    @Override
    public String toString() {
        return "AccountDataTree [id=" + id
                + " type=" + type
                + " dataSet=" + dataSet
                + " name=" + name
                + " resPackage=" + resPackage
                + " title=" + title
                + " iconResId=" + iconResId
                + " areContactsWritable=" + areContactsWritable
                + " isPhoneOnly=" + isPhoneOnly
                + " areGroupsEditable=" + areGroupsEditable
                + "]";
    }
}
