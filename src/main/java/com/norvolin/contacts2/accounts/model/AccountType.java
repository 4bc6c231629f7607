/*
 * Describes the contact data that accounts of one type and data set can hold: the data kinds in
 * display order, each with its fields and the labelled types a row may take, plus the type's
 * title, icon and the packages that supply them. Subclasses give writability and phone-only status
 * and may override the defaults, which return false, null or an empty list. addStandardKinds fills
 * the list that getSortedDataKinds copies out, and getDisplayLabel resolves the title against this
 * app or against resourcePackageName.
 */
package com.norvolin.contacts2.accounts.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;

import com.norvolin.contacts2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the contacts of one account type (with data set) may hold and how they are labelled. The
 * data kinds are kept in display order. Type labels are the platform's; field titles are ours.
 */
public abstract class AccountType {
    /**
     * Together with dataSet this forms the AccountTypeWithDataSet key that AccountTypeManager
     * files the type under.
     */
    public final String accountType;
    public final String dataSet;
    /** The package the title and icon belong to; null for this app. */
    public String resourcePackageName;
    /**
     * When set, AccountTypeManager passes this package to KindParser.addCustomDataKinds while it
     * builds the type.
     */
    public String syncAdapterPackageName;
    /**
     * -1 means no title or icon; getDisplayLabel also treats 0 as no title.
     */
    public int titleRes = -1;
    public int iconRes = -1;

    /**
     * Only addStandardKinds fills this list, and only by appending, so calling it twice would list
     * every kind twice.
     */
    private final ArrayList<DataKind> kinds = new ArrayList<DataKind>();

    protected AccountType(String accountType, String dataSet) {
        this.accountType = accountType;
        this.dataSet = dataSet;
    }

    public abstract boolean areContactsWritable();

    public abstract boolean isPhoneOnly();

    /**
     * The defaults below say the type has no extra capability and no activity or service of its
     * own; subclasses override the ones they support.
     */
    public boolean isGroupMembershipEditable() {
        return false;
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean isEmbedded() {
        return false;
    }

    public boolean isExtension() {
        return false;
    }

    public String getEditContactActivityClassName() {
        return null;
    }

    public String getCreateContactActivityClassName() {
        return null;
    }

    public String getInviteContactActivityClassName() {
        return null;
    }

    public String getViewContactNotifyServiceClassName() {
        return null;
    }

    public String getViewContactNotifyServicePackageName() {
        return null;
    }

    public String getViewGroupActivity() {
        return null;
    }

    public String getViewStreamItemActivity() {
        return null;
    }

    public String getViewStreamItemPhotoActivity() {
        return null;
    }

    public CharSequence getInviteContactActionLabel(Context context) {
        return null;
    }

    public List<String> getExtensionPackageNames() {
        // Returns the shared immutable empty list, which callers must not add to.
        return Collections.emptyList();
    }

    /**
     * The title from its package, or the account type itself when there is none.
     */
    public CharSequence getDisplayLabel(Context context) {
        // Falls back to the raw account type both when no title is set and when the lookup yields
        // null. For example, titleRes = -1 skips the lookup and returns accountType; titleRes = 5
        // with resourcePackageName = null resolves 5 through this app's context.
        CharSequence label = null;
        if (titleRes != -1 && titleRes != 0) {
            if (resourcePackageName == null) {
                label = context.getText(titleRes);
            } else {
                label = context.getPackageManager().getText(resourcePackageName, titleRes, null);
            }
        }
        return label != null ? label : accountType;
    }

    public ArrayList<DataKind> getSortedDataKinds() {
        // The list is a copy, so callers can reorder or remove entries without touching this type.
        // The DataKind objects inside are shared, though.
        return new ArrayList<DataKind>(kinds);
    }

    /**
     * The kinds a contact on a writable account of the phone or of a sync adapter can hold.
     */
    protected void addStandardKinds() {
        // Input type flags for the editor fields: text with capitalised words for names and
        // addresses.
        final int text = InputType.TYPE_CLASS_TEXT;
        final int personName = text | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        final int postal = text | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

        // At most one structured name row; needsStructured marks it as a kind split into separate
        // parts such as given and family name.
        DataKind name = new DataKind(StructuredName.CONTENT_ITEM_TYPE, 1)
                .field(StructuredName.DISPLAY_NAME, R.string.full_name, personName)
                .field(StructuredName.PREFIX, R.string.name_prefix, personName)
                .field(StructuredName.GIVEN_NAME, R.string.name_given, personName)
                .field(StructuredName.MIDDLE_NAME, R.string.name_middle, personName)
                .field(StructuredName.FAMILY_NAME, R.string.name_family, personName)
                .field(StructuredName.SUFFIX, R.string.name_suffix, personName)
                .field(StructuredName.PHONETIC_GIVEN_NAME, R.string.name_phonetic_given, text)
                .field(StructuredName.PHONETIC_MIDDLE_NAME, R.string.name_phonetic_middle, text)
                .field(StructuredName.PHONETIC_FAMILY_NAME, R.string.name_phonetic_family, text);
        name.needsStructured = true;
        kinds.add(name);

        // -1 allows any number of phone rows. The type list keeps this order, with custom last,
        // and each label comes from the platform.
        DataKind phone = new DataKind(Phone.CONTENT_ITEM_TYPE, -1)
                .field(Phone.NUMBER, R.string.phoneLabelsGroup, InputType.TYPE_CLASS_PHONE);
        for (int type : new int[] {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK,
                Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CALLBACK, Phone.TYPE_CAR,
                Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX, Phone.TYPE_RADIO,
                Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER,
                Phone.TYPE_ASSISTANT, Phone.TYPE_MMS, Phone.TYPE_CUSTOM}) {
            phone.type(new EditType(type, Phone.getTypeLabelResource(type)));
        }
        kinds.add(phone);

        DataKind email = new DataKind(Email.CONTENT_ITEM_TYPE, -1)
                .field(Email.ADDRESS, R.string.emailLabelsGroup, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        for (int type : new int[] {Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE, Email.TYPE_CUSTOM}) {
            email.type(new EditType(type, Email.getTypeLabelResource(type)));
        }
        kinds.add(email);

        DataKind address = new DataKind(StructuredPostal.CONTENT_ITEM_TYPE, -1)
                .field(StructuredPostal.STREET, R.string.postal_street, postal)
                .field(StructuredPostal.POBOX, R.string.postal_pobox, postal)
                .field(StructuredPostal.NEIGHBORHOOD, R.string.postal_neighborhood, postal)
                .field(StructuredPostal.CITY, R.string.postal_city, postal)
                .field(StructuredPostal.REGION, R.string.postal_region, postal)
                .field(StructuredPostal.POSTCODE, R.string.postal_postcode, postal)
                .field(StructuredPostal.COUNTRY, R.string.postal_country, postal);
        address.needsStructured = true;
        for (int type : new int[] {StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER,
                StructuredPostal.TYPE_CUSTOM}) {
            address.type(new EditType(type, StructuredPostal.getTypeLabelResource(type)));
        }
        kinds.add(address);

        // The types of an IM row are its protocols.
        DataKind im = new DataKind(Im.CONTENT_ITEM_TYPE, -1)
                .field(Im.DATA, R.string.imLabelsGroup, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        for (int protocol : new int[] {Im.PROTOCOL_AIM, Im.PROTOCOL_MSN, Im.PROTOCOL_YAHOO, Im.PROTOCOL_SKYPE,
                Im.PROTOCOL_QQ, Im.PROTOCOL_GOOGLE_TALK, Im.PROTOCOL_ICQ, Im.PROTOCOL_JABBER, Im.PROTOCOL_CUSTOM}) {
            im.type(new EditType(protocol, Im.getProtocolLabelResource(protocol)));
        }
        kinds.add(im);

        kinds.add(new DataKind(Organization.CONTENT_ITEM_TYPE, 1)
                .field(Organization.COMPANY, R.string.ghostData_company, text | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .field(Organization.TITLE, R.string.ghostData_title, text | InputType.TYPE_TEXT_FLAG_CAP_WORDS));

        // Photo and group membership get no fields, so their fieldList stays null.
        kinds.add(new DataKind(Photo.CONTENT_ITEM_TYPE, 1));

        kinds.add(new DataKind(Note.CONTENT_ITEM_TYPE, 1)
                .field(Note.NOTE, R.string.label_notes, text | InputType.TYPE_TEXT_FLAG_MULTI_LINE));

        kinds.add(new DataKind(Nickname.CONTENT_ITEM_TYPE, 1)
                .field(Nickname.NAME, R.string.nicknameLabelsGroup, personName));

        kinds.add(new DataKind(Website.CONTENT_ITEM_TYPE, -1)
                .field(Website.URL, R.string.websiteLabelsGroup, text | InputType.TYPE_TEXT_VARIATION_URI));

        DataKind event = new DataKind(Event.CONTENT_ITEM_TYPE, -1)
                .field(Event.START_DATE, R.string.eventLabelsGroup, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        // Birthday alone is built with true and setSpecificMax(1), limiting a contact to one
        // birthday row. The other event types get false and no specific limit.
        event.type(new KindParser.EventEditType(Event.TYPE_BIRTHDAY, Event.getTypeResource(Event.TYPE_BIRTHDAY), true).setSpecificMax(1));
        for (int type : new int[] {Event.TYPE_ANNIVERSARY, Event.TYPE_OTHER, Event.TYPE_CUSTOM}) {
            event.type(new KindParser.EventEditType(type, Event.getTypeResource(type), false));
        }
        kinds.add(event);

        DataKind relation = new DataKind(Relation.CONTENT_ITEM_TYPE, -1)
                .field(Relation.NAME, R.string.relationLabelsGroup, personName);
        for (int type : new int[] {Relation.TYPE_ASSISTANT, Relation.TYPE_BROTHER, Relation.TYPE_CHILD,
                Relation.TYPE_DOMESTIC_PARTNER, Relation.TYPE_FATHER, Relation.TYPE_FRIEND, Relation.TYPE_MANAGER,
                Relation.TYPE_MOTHER, Relation.TYPE_PARENT, Relation.TYPE_PARTNER, Relation.TYPE_REFERRED_BY,
                Relation.TYPE_RELATIVE, Relation.TYPE_SISTER, Relation.TYPE_SPOUSE, Relation.TYPE_CUSTOM}) {
            relation.type(new EditType(type, Relation.getTypeLabelResource(type)));
        }
        kinds.add(relation);

        kinds.add(new DataKind(SipAddress.CONTENT_ITEM_TYPE, 1)
                .field(SipAddress.SIP_ADDRESS, R.string.label_sip_address, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));

        // One group membership entry per contact, with neither fields nor types.
        kinds.add(new DataKind(GroupMembership.CONTENT_ITEM_TYPE, 1));
    }
}
