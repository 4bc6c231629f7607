/*
 * Builds a single contacts-provider query from a favorites switch and two bit masks, one choosing
 * contact-level columns and one choosing kinds of data rows. The constructor fills the projection
 * in a fixed order and records, for each optional column, its position in that projection, or -1
 * when the column is not requested, so code reading the cursor can address columns by index. The
 * same inputs produce the URI, the selection and sort order, a file name, and a packed 64-bit
 * configNumber that fromConfigNumber turns back into an equivalent config. query runs the prepared
 * query through a ContentResolver.
 */
package com.norvolin.contacts2.datatree;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsConfig {
    /**
     * Bits for contactFieldFlags; each bit adds one contact-level column to the projection.
     */
    public static final int MASK_CONTACT_DISPLAY_NAME       = 1 << 0;
    public static final int MASK_CONTACT_LOOKUP_KEY         = 1 << 1;
    public static final int MASK_CONTACT_IS_STARRED         = 1 << 2;
    public static final int MASK_CONTACT_PHOTO_ID           = 1 << 3;
    public static final int MASK_CONTACT_RINGTONE           = 1 << 4;

    /**
     * Bits for contactDataFlags. Any nonzero value switches the query to the Data table, but only
     * the postal, organization, structured name, IM and photo bits change the projection or the
     * selection.
     */
    public static final int MASK_DATA_PHONES                = 1 << 0;
    public static final int MASK_DATA_EMAILS                = 1 << 1;
    public static final int MASK_DATA_STRUCTURED_NAME       = 1 << 2;
    public static final int MASK_DATA_EVENTS                = 1 << 3;
    public static final int MASK_DATA_PHOTO                 = 1 << 4;
    public static final int MASK_DATA_POSTAL                = 1 << 5;
    public static final int MASK_DATA_ORGANIZATION          = 1 << 6;
    public static final int MASK_DATA_GROUP_MEMBERSHIP      = 1 << 7;
    public static final int MASK_DATA_IM                    = 1 << 8;
    public static final int MASK_DATA_NICKNAME              = 1 << 9;
    public static final int MASK_DATA_NOTE                  = 1 << 10;
    public static final int MASK_DATA_RELATION              = 1 << 11;
    public static final int MASK_DATA_SIP_ADDRESS           = 1 << 12;
    public static final int MASK_DATA_WEBSITE               = 1 << 13;
    
    /**
     * MASK_ALL_DATA includes the postal and photo bits, so it requests DATA4 to DATA10 and adds
     * the photo filter.
     */
    public static final int MASK_ALL_CONTACT_FIELDS         = MASK_CONTACT_DISPLAY_NAME | MASK_CONTACT_IS_STARRED | MASK_CONTACT_LOOKUP_KEY | MASK_CONTACT_PHOTO_ID | MASK_CONTACT_RINGTONE;
    public static final int MASK_ALL_DATA                   = MASK_DATA_EVENTS | MASK_DATA_EMAILS | MASK_DATA_GROUP_MEMBERSHIP | MASK_DATA_IM | MASK_DATA_NICKNAME | MASK_DATA_NOTE | MASK_DATA_ORGANIZATION | MASK_DATA_PHONES | MASK_DATA_PHOTO | MASK_DATA_POSTAL | MASK_DATA_RELATION | MASK_DATA_SIP_ADDRESS | MASK_DATA_STRUCTURED_NAME | MASK_DATA_WEBSITE;

    /**
     * Built from the flags: for example favorites with field flags 0x3 and data flags 0x1 gives
     * contacts_fav_3_1. The contact id is not part of the name.
     */
    public final String filename;
    public final String selection;
    /**
     * This class never adds entries, so selectionArgs is always null; a contact id is written
     * directly into selection.
     */
    public final String[] selectionArgs;
    public final String[] projection;
    public final Uri uri;
    public final String order;

    /**
     * Maps each DATAn column name to its projection index, holding -1 when that column was not
     * requested.
     */
    final Map<String,Integer> columnsToIndex = new HashMap<String,Integer>(); 
    /**
     * Bits 0-31 hold the data flags, bits 32-62 the field flags, and bit 63 the favorites switch.
     */
    public final long configNumber;
    final int indexDisplayName;
    final int indexLookupKey;
    final int indexContactIsStarred;
    /**
     * -1 on platforms older than Froyo.
     */
    final int indexNameRawContactId;
    /**
     * Always 0, because the contact id column is added to the empty projection first.
     */
    final int INDEX_CONTACT_ID;
    final int indexContactPhotoId;
    final int indexRingtone;
    
    final int indexDataId;
    final int indexDataVersion;
    final int indexIsPrimary;
    final int indexIsSuperPrimary;
    final int indexDataMimetype;
    final int indexDataRawContactId;
    final int indexData1;
    final int indexData2;
    final int indexData3;
    final int indexData4;
    final int indexData5;
    final int indexData6;
    final int indexData7;
    final int indexData8;
    final int indexData9;
    final int indexData10;
    final int indexData14;
    final int indexAccountName;
    final int indexAccountType;
    /**
     * -1 unless data flags are set and the platform is Ice Cream Sandwich or later.
     */
    final int indexDataSet;

    public ContactsConfig(boolean favorites, int contactFieldFlags, int contactDataFlags) {
        this(favorites, contactFieldFlags, contactDataFlags, 0);
    }

    /**
     * A contactId of 0 means all contacts. A nonzero id narrows the query through the URI or
     * through the selection, depending on which table is queried.
     */
    public ContactsConfig(boolean favorites, int contactFieldFlags, int contactDataFlags, long contactId) {
        // Example: favorites with field flags 0x3 and data flags 0x1 gives 0x8000000300000001. The
        // contact id is not packed in.
        configNumber = 
            contactDataFlags
            | ((long) contactFieldFlags << 32)
            | (favorites ? 0x8000000000000000L : 0);

        filename = "contacts" + (favorites ? "_fav_" : "_all_") + Integer.toHexString(contactFieldFlags) + "_" + Integer.toHexString(contactDataFlags);

        StringBuilder selectionBuilder = new StringBuilder();
        ArrayList<String> projectionBuilder = new ArrayList<String>();
        StringBuilder orderBuilder = new StringBuilder();
        ArrayList<String> selectionArgsBuilder = new ArrayList<String>();
        
        // selectionAnd records whether selection already holds a clause, so that the next clause
        // gets an AND prefix.
        boolean selectionAnd = false;
        boolean orderAnd = true;
        if (favorites) {
            selectionBuilder.append(ContactsContract.Contacts.STARRED).append("=1");
            selectionAnd = true;
        }

        INDEX_CONTACT_ID = projectionBuilder.size();
        String contactIdColumn;
        // With no data flags, the Contacts table is queried, giving one row per contact. With data
        // flags, the Data table is queried, giving one row per data item, and each row carries its
        // contact id.
        if (contactDataFlags == 0) {
            contactIdColumn = ContactsContract.Contacts._ID;
            if (contactId == 0) {
                uri = ContactsContract.Contacts.CONTENT_URI;
            } else {
                // The id goes into the URI, so selection is left as it is.
                uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            }
        } else {
            contactIdColumn = ContactsContract.Data.CONTACT_ID;
            uri = ContactsContract.Data.CONTENT_URI;
            if (contactId != 0) {
                if (selectionAnd) {
                    selectionBuilder.append(" AND ");
                }
                selectionBuilder.append(ContactsContract.Data.CONTACT_ID);
                // The id is inlined as a number, for example starred=1 AND contact_id=42 when
                // favorites is set.
                selectionBuilder.append('=').append(contactId);
                selectionAnd = true;
            }
        }
        projectionBuilder.add(contactIdColumn);
        // Rows are sorted by contact id first, so all rows of one contact are adjacent.
        orderBuilder.append(contactIdColumn).append(" ASC");

        // These locals start at -1 and are copied into the final fields afterwards; -1 marks a
        // column that is absent from the projection.
        int indexDisplayName = -1;
        int indexLookupKey = -1;
        int indexContactIsStarred = -1;
        int indexContactPhotoId = -1;
        int indexNameRawContactId = -1;
        int indexRingtone = -1;
        
        int indexDataId = -1;
        int indexDataVersion = -1;
        int indexIsPrimary = -1;
        int indexIsSuperPrimary = -1;
        int indexDataMimetype = -1;
        int indexDataRawContactId = -1;
        int indexData1 = -1;
        int indexData2 = -1;
        int indexData3 = -1;
        int indexData4 = -1;
        int indexData5 = -1;
        int indexData6 = -1;
        int indexData7 = -1;
        int indexData8 = -1;
        int indexData9 = -1;
        int indexData10 = -1;
        int indexData14 = -1;
        int indexAccountName = -1;
        int indexAccountType = -1;
        int indexDataSet = -1;
        // base contacts config
        if ((contactFieldFlags & MASK_CONTACT_DISPLAY_NAME) != 0) {
            // Each index equals the projection size just before the add. With field flags 0x3, the
            // display name is at 1 and the lookup key at 2, after the contact id at 0.
            indexDisplayName = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Contacts.DISPLAY_NAME);
        }

        if ((contactFieldFlags & MASK_CONTACT_LOOKUP_KEY) != 0) {
            indexLookupKey = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Contacts.LOOKUP_KEY);
        }
        
        if ((contactFieldFlags & MASK_CONTACT_IS_STARRED) != 0) {
            indexContactIsStarred = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Contacts.STARRED);
        }
        
        if ((contactFieldFlags & MASK_CONTACT_PHOTO_ID) != 0) {
            indexContactPhotoId = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Contacts.PHOTO_ID);
        }
        
        if ((contactFieldFlags & MASK_CONTACT_RINGTONE) != 0) {
            indexRingtone = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Contacts.CUSTOM_RINGTONE);
        }

        // Added on Froyo and later regardless of the flags, so its index depends on how many
        // contact fields were added before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            indexNameRawContactId = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.NAME_RAW_CONTACT_ID);
        }
        
        if (contactDataFlags != 0) {
            // These core data columns are always present when any data flag is set.
            indexDataId = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data._ID);
            indexDataVersion = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.DATA_VERSION);
            indexIsPrimary = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.IS_PRIMARY);
            indexIsSuperPrimary = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.IS_SUPER_PRIMARY);
            indexDataMimetype = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.MIMETYPE);

            indexDataRawContactId = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.RAW_CONTACT_ID);
            
            indexData1 = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.DATA1);
            indexData2 = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.DATA2);
            indexData3 = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.Data.DATA3);

            // DATA4 to DATA9 are requested for postal, organization, structured name or IM rows,
            // and DATA10 for postal rows only.
            if ((contactDataFlags & (MASK_DATA_POSTAL | MASK_DATA_ORGANIZATION | MASK_DATA_STRUCTURED_NAME | MASK_DATA_IM)) != 0) {
                indexData4 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA4);
                indexData5 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA5);
                indexData6 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA6);
                indexData7 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA7);
                indexData8 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA8);
                indexData9 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA9);
            }
            
            if ((contactDataFlags & MASK_DATA_POSTAL) != 0) {
                indexData10 = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA10);
            }
            
            // Photo rows are kept only if they hold data: DATA15 not null or, on Ice Cream
            // Sandwich and later, DATA14 greater than 0. Rows of any other mimetype pass the
            // filter.
            if ((contactDataFlags & MASK_DATA_PHOTO) != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    indexData14 = projectionBuilder.size();
                    projectionBuilder.add(ContactsContract.Data.DATA14);
                }
                if (selectionAnd) {
                    selectionBuilder.append(" AND ");
                }
                // The parentheses keep the OR terms from combining with an earlier AND clause such
                // as starred=1.
                selectionBuilder.append('(');
                selectionBuilder.append(ContactsContract.Data.MIMETYPE).append("<>'").append(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).append("' OR ").append(ContactsContract.Data.DATA15).append(" NOT NULL");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    selectionBuilder.append(" OR ").append(ContactsContract.Data.DATA14).append(">0");
                }
                selectionBuilder.append(')');
            }


            // These account columns describe the raw contact that owns each data row.
            indexAccountName = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.RawContacts.ACCOUNT_NAME);
            indexAccountType = projectionBuilder.size();
            projectionBuilder.add(ContactsContract.RawContacts.ACCOUNT_TYPE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                indexDataSet = projectionBuilder.size();
                projectionBuilder.add(ContactsContract.Data.DATA_SET);
            }
            
            // sort by data _ID after sorting by contact id
            if (orderAnd) {
                orderBuilder.append(",");
            }
            orderBuilder.append(ContactsContract.Data._ID).append(" ASC");
        }         
        
        // Each final field is assigned exactly once, here, from the matching local.
        this.indexLookupKey = indexLookupKey;
        this.indexDisplayName = indexDisplayName;
        this.indexContactIsStarred = indexContactIsStarred;
        this.indexContactPhotoId = indexContactPhotoId;
        this.indexNameRawContactId = indexNameRawContactId;
        this.indexRingtone = indexRingtone;
        
        this.indexDataId = indexDataId;
        this.indexDataVersion = indexDataVersion;
        this.indexIsPrimary = indexIsPrimary;
        this.indexIsSuperPrimary = indexIsSuperPrimary;
        this.indexDataMimetype = indexDataMimetype;
        this.indexDataRawContactId = indexDataRawContactId;
        this.indexData1 = indexData1;
        this.indexData2 = indexData2;
        this.indexData3 = indexData3;
        this.indexData4 = indexData4;
        this.indexData5 = indexData5;
        this.indexData6 = indexData6;
        this.indexData7 = indexData7;
        this.indexData8 = indexData8;
        this.indexData9 = indexData9;
        this.indexData10 = indexData10;
        this.indexData14 = indexData14;
        this.indexAccountName = indexAccountName;
        this.indexAccountType = indexAccountType;
        this.indexDataSet = indexDataSet;

        // Entries are stored even for columns that were not requested, with the value -1.
        columnsToIndex.put(ContactsContract.Data.DATA1, indexData1);
        columnsToIndex.put(ContactsContract.Data.DATA2, indexData2);
        columnsToIndex.put(ContactsContract.Data.DATA3, indexData3);
        columnsToIndex.put(ContactsContract.Data.DATA4, indexData4);
        columnsToIndex.put(ContactsContract.Data.DATA5, indexData5);
        columnsToIndex.put(ContactsContract.Data.DATA6, indexData6);
        columnsToIndex.put(ContactsContract.Data.DATA7, indexData7);
        columnsToIndex.put(ContactsContract.Data.DATA8, indexData8);
        columnsToIndex.put(ContactsContract.Data.DATA9, indexData9);
        columnsToIndex.put(ContactsContract.Data.DATA10, indexData10);
        columnsToIndex.put(ContactsContract.Data.DATA14, indexData14);
        
        // pre build all needed data
        this.selection = selectionBuilder.length()>0 ? selectionBuilder.toString() : null;
        this.selectionArgs = selectionArgsBuilder.size()>0 ? selectionArgsBuilder.toArray(new String[selectionArgsBuilder.size()]) : null;
        // Cursor columns follow this order, which is the order the index fields refer to.
        this.projection = projectionBuilder.toArray(new String[projectionBuilder.size()]);
        // Never null in practice, because the contact id sort is always appended.
        this.order = orderBuilder.length()>0 ? orderBuilder.toString():null;
    }

    public long getConfigNumber() {
        return configNumber;
    }

    /**
     * Reverses the packing done in the constructor, masking bit 63 off the field flags. The
     * contact id is not stored, so the result always covers all contacts.
     */
    public static ContactsConfig fromConfigNumber(long configNumber) {
        int contactDataFlags = (int)(configNumber & 0xffffffffL);
        int contactFieldFlags = (int)((configNumber>>32) & 0x7fffffffL);
        boolean favorites = (configNumber & 0x8000000000000000L) != 0;
        return new ContactsConfig(favorites, contactFieldFlags, contactDataFlags);
    }
    
    public Cursor query(ContentResolver contentResolver) throws RemoteException {
        // The prepared values are passed unchanged, so the returned cursor's columns line up with
        // the index fields.
        return contentResolver.query(uri, projection, selection, selectionArgs, order);
    }
}
