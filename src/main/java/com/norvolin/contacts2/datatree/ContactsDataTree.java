/*
 * Builds an in-memory tree of the device's contacts and writes it to, or reads it from, a binary
 * stream. The root collection holds one ContactDataTree per contact, and each contact holds one
 * ContactDetailsTree plus one DataDataTree subclass per data row. A tree comes from one of two
 * places. load walks a Cursor whose rows are grouped by contact id, and each contact constructor
 * advances that shared cursor past its own rows. parseSnapshot reads a header and then lets the
 * createChild factories rebuild nodes from their type tags. The static tables turn
 * ContactsContract type ints into the compact byte codes that the data nodes store and serialize,
 * and back again.
 */
package com.norvolin.contacts2.datatree;

import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.Accounts;
import com.norvolin.contacts2.CustomDataKind;
import com.norvolin.contacts2.accounts.model.AccountTypeManager;
import com.norvolin.contacts2.accounts.model.AccountWithDataSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Root node of the tree. Its createChild accepts only TYPE_CONTACT, so every child it builds from
 * a stream is a contact. Its own id, passed to super, is the packed config number, which is how a
 * snapshot carries the config needed to read the cursor-derived layout back.
 */
public class ContactsDataTree extends ConstructedDataTree<ContactsDataTree> {

	/**
	 * Tags for the structural nodes. The collection holds contacts, and each contact holds one
	 * details node and its data rows. TYPE_CUSTOM_KIND marks rows whose mime type has no built-in
	 * code. parseSnapshot and both createChild methods switch on these bytes, so each value must
	 * stay distinct from every other tag.
	 */
	public static final byte	TYPE_CONTACT				= (byte)0xC0; // -64
	public static final byte	TYPE_CONTACT_DETAILS		= (byte)0xCD; // -51
	public static final byte	TYPE_CUSTOM_KIND			= (byte)0xDF; // -33

	/**
	 * One tag per built-in data kind, as returned by mimeTypeToNativeDataType. None of them is
	 * zero, and createData relies on that to tell built-in kinds from custom ones.
	 */
	public static final byte	TYPE_PHONE					= (byte)0xD1; // -47
	public static final byte	TYPE_EMAIL					= (byte)0xD2; // -46
	public static final byte	TYPE_STRUCTURED_NAME		= (byte)0xD4; // -44
	public static final byte	TYPE_ORGANIZATION			= (byte)0xD7; // -41
	public static final byte	TYPE_STRUCTURED_POSTAL		= (byte)0xD6; // -42
	public static final byte	TYPE_EVENT					= (byte)0xD3; // -45
	public static final byte	TYPE_RELATION				= (byte)0xDC; // -36
	public static final byte	TYPE_NICKNAME				= (byte)0xDA; // -38
	public static final byte	TYPE_SIP_ADDRESS			= (byte)0xDD; // -35
	public static final byte	TYPE_GROUP_MEMBERSHIP		= (byte)0xD8; // -40
	public static final byte	TYPE_IM						= (byte)0xD9; // -39
	public static final byte	TYPE_PHOTO					= (byte)0xD5; // -43
	public static final byte	TYPE_NOTE					= (byte)0xDB; // -37
	public static final byte	TYPE_WEBSITE				= (byte)0xDE; // -34
	
	/**
	 * mimeTypeToNativeDataType never returns this tag. ContactDataTree.createChild does not list
	 * it either, so reaching that switch with it throws like any other unlisted tag.
	 */
	public static final byte	TYPE_NEW_GROUP_MEMBERSHIP	= (byte)0xE0;    // -32	

	/**
	 * Written as the type byte of a snapshot header; parseSnapshot rejects any other value there.
	 */
	public static final byte	TYPE_CONTACTS_COLLECTION    = (byte)0xCC;	 // -52

	/**
	 * Location codes shared by phone, email, postal, organization, IM and SIP rows. The 21
	 * constants fill 0x0 through 0x14 with no gap or repeat, though they are not declared in
	 * numeric order. These bytes are written into snapshots as they are, so changing a value
	 * changes how existing streams decode.
	 */
	public static final byte	LOCATION_TYPE_MOBILE		= (byte)0x0;
	public static final byte	LOCATION_TYPE_HOME			= (byte)0x1;
	public static final byte	LOCATION_TYPE_WORK			= (byte)0x2;	
	public static final byte	LOCATION_TYPE_OTHER			= (byte)0x3;
	public static final byte	LOCATION_TYPE_MAIN			= (byte)0x4;  
	public static final byte	LOCATION_TYPE_FAX_HOME		= (byte)0x6;
	public static final byte	LOCATION_TYPE_PAGER			= (byte)0x7;    
	public static final byte	LOCATION_TYPE_CALLBACK		= (byte)0x8;
	public static final byte	LOCATION_TYPE_CAR			= (byte)0x9;
	public static final byte	LOCATION_TYPE_COMPANY_MAIN	= (byte)0xA; 
	public static final byte	LOCATION_TYPE_FAX_WORK		= (byte)0x5;
	public static final byte	LOCATION_TYPE_RADIO			= (byte)0xC;
	public static final byte	LOCATION_TYPE_TELEX			= (byte)0x11;    
	public static final byte	LOCATION_TYPE_ASSISTANT		= (byte)0xD;  
	public static final byte	LOCATION_TYPE_MMS			= (byte)0xB;    
	public static final byte	LOCATION_TYPE_TTY_TTD		= (byte)0x12;   
	public static final byte	LOCATION_TYPE_WORK_MOBILE	= (byte)0x13;   
	public static final byte	LOCATION_TYPE_WORK_PAGER	= (byte)0x14;  
	public static final byte	LOCATION_TYPE_OTHER_FAX		= (byte)0x10;   
	public static final byte	LOCATION_TYPE_ISDN			= (byte)0xF;    
	public static final byte	LOCATION_TYPE_CUSTOM		= (byte)0x0E;

	/**
	 * Relation codes 0x0 through 0xE, stored in RelationDataTree.type. SISTER is 0xC and SPOUSE is
	 * 0xD, even though SPOUSE is declared first.
	 */
	public static final byte	RELATION_ASSISTANT			= (byte) 0x0;
	public static final byte	RELATION_BROTHER			= (byte) 0x1;
	public static final byte	RELATION_CHILD				= (byte) 0x2;
	public static final byte	RELATION_DOMESTIC_PARTNER	= (byte) 0x3;
	public static final byte	RELATION_FATHER				= (byte) 0x4;
	public static final byte	RELATION_FRIEND				= (byte) 0x5;
	public static final byte	RELATION_MANAGER			= (byte) 0x6;
	public static final byte	RELATION_MOTHER				= (byte) 0x7;
	public static final byte	RELATION_PARENT				= (byte) 0x8;
	public static final byte	RELATION_PARTNER			= (byte) 0x9;
	public static final byte	RELATION_REFERRED_BY		= (byte)0xA;
	public static final byte	RELATION_RELATIVE			= (byte)0xB;
	public static final byte	RELATION_SPOUSE				= (byte)0xD;
	public static final byte	RELATION_SISTER				= (byte)0xC;
	public static final byte	RELATION_CUSTOM				= (byte)0xE;

	/**
	 * IM protocol codes stored in ImDataTree.protocol. PROTOCOL_CUSTOM is also the default that
	 * imProtocolToNativeProtocol returns for any platform protocol it does not list.
	 */
	public static final byte	PROTOCOL_AIM				= (byte)0x0;
	public static final byte	PROTOCOL_MSN				= (byte)0x1;
	public static final byte	PROTOCOL_YAHOO				= (byte)0x2;
	public static final byte	PROTOCOL_SKYPE				= (byte)0x3;
	public static final byte	PROTOCOL_QQ				    = (byte)0x4;
	public static final byte	PROTOCOL_GOOGLE_TALK		= (byte)0x5;
	public static final byte	PROTOCOL_ICQ				= (byte)0x6;
	public static final byte	PROTOCOL_JABBER			    = (byte)0x7;
	public static final byte	PROTOCOL_NETMEETING		    = (byte)0x8;
	public static final byte	PROTOCOL_CUSTOM				= (byte)0x9;

	/**
	 * Event codes stored in EventDataTree.eventType, produced and consumed by the two event
	 * mapping methods.
	 */
	public static final byte	EVENT_TYPE_BIRTHDAY			= (byte)0x0;
	public static final byte	EVENT_TYPE_ANNIVERSARY		= (byte)0x1;
	public static final byte	EVENT_TYPE_OTHER			= (byte)0x2;
	public static final byte	EVENT_TYPE_CUSTOM			= (byte)0x3;

	/**
	 * Nickname codes stored in NicknameDataTree.type. NICKNAME_DEFAULT is also the fallback for
	 * unknown platform values.
	 */
	public static final byte	NICKNAME_DEFAULT			= (byte)0x0;
	public static final byte	NICKNAME_OTHER_NAME			= (byte)0x1;
	public static final byte	NICKNAME_MAIDEN_NAME		= (byte)0x2;
	public static final byte	NICKNAME_SHORT_NAME			= (byte)0x3;
	public static final byte	NICKNAME_INITIALS			= (byte)0x4;
	public static final byte	NICKNAME_CUSTOM				= (byte)0x5;

	/**
	 * Website codes stored in WebsiteDataTree.type. WEBSITE_OTHER is the fallback for unknown
	 * platform values.
	 */
	public static final byte	WEBSITE_HOMEPAGE			= (byte)0x0;
	public static final byte	WEBSITE_BLOG				= (byte)0x1;
	public static final byte	WEBSITE_PROFILE				= (byte)0x2;
	public static final byte	WEBSITE_HOME				= (byte)0x3;
	public static final byte	WEBSITE_WORK				= (byte)0x4;
	public static final byte	WEBSITE_FTP					= (byte)0x5;
	public static final byte	WEBSITE_OTHER				= (byte)0x6;
	public static final byte	WEBSITE_CUSTOM				= (byte)0x7;

	/**
	 * One logger for the whole class. Only the static createData uses it, for per-row trace lines
	 * and for rows it filters out; it is separate from the logger passed into load.
	 */
	private static final Logger customDataLogger = Loggers.getLogger("ContactsCustomData");

	/**
	 * Column indexes and the config number used to build this tree. The same instance is handed to
	 * every contact created through createChild or load, so a contact and its details read columns
	 * with the same layout as the root.
	 */
	private final ContactsConfig config;

	/**
	 * Super receives the config number as this node's id, which keeps the config recoverable from
	 * the header that parseSnapshot reads.
	 */
	ContactsDataTree(byte operation, ContactsConfig config) {
		super(operation, TYPE_CONTACTS_COLLECTION, config.getConfigNumber());
		this.config = config;
	}

	/**
	 * Builds an empty root for the given operation. The config is rebuilt from the packed number
	 * the same way parseSnapshot rebuilds it after reading the header.
	 */
	public static ContactsDataTree createInstance(byte operation, long configNumber) {
		// We get 64 bits as id, so we need to parse it
		ContactsConfig config = ContactsConfig.fromConfigNumber(configNumber);
		return new ContactsDataTree(operation, config);
	}

	/**
	 * Builds a collection from a cursor positioned anywhere. moveToFirst resets it, and the cursor
	 * is left after its last row. The cursor's rows must be grouped by the column at
	 * config.INDEX_CONTACT_ID, because a contact ends as soon as that id changes. For example, ids
	 * 5, 5, 7, 5 produce three children, two of them with id 5.
	 */
	public static ContactsDataTree load(ContactsConfig config, Cursor cursor, Logger logger) {
		// Operation 1 is the same code that the cursor-based ContactDataTree and DataDataTree
		// constructors pass. parseSnapshot also accepts 1 in a header.
		ContactsDataTree contacts = new ContactsDataTree((byte) 1, config);
		final int indexContactId = config.INDEX_CONTACT_ID;
		// A null cursor or one with no rows gives back an empty collection, not null.
		if (cursor != null && cursor.moveToFirst()) {
			// This loop never moves the cursor itself. The ContactDataTree constructor consumes
			// every row of the current contact and leaves the cursor on the next contact's first
			// row or after the last, and that is the only reason the loop ends.
			while (!cursor.isAfterLast()) {
				// The id is read from the current row before the constructor runs. This satisfies
				// the constructor's assumption that its first row belongs to the id it is given.
				long currentContactId = cursor.getLong(indexContactId);
				ContactDataTree contact = new ContactDataTree(currentContactId, config, cursor);
				logger.d("load: loaded contact id=" + contact.id);
				contacts.addChild(contact);
			}
		}
		return contacts;
	}

	/**
	 * Gives a root with the same config and a new operation, with no children added. The config
	 * number, and so this node's id, carries over.
	 */
	@Override
	protected ContactsDataTree copyEmpty(byte operation) {
		return new ContactsDataTree(operation, config);
	}

	/**
	 * Header layout: an operation byte, a type byte and an 8-byte config number, followed by the
	 * children read by the inherited parseContent. For example, the bytes 0x01 0xCC and then a
	 * long are accepted, while 0x03 0xCC is rejected.
	 */
	public static ContactsDataTree parseSnapshot(DataInputStream inputStream) throws IOException {
		byte operation = inputStream.readByte();
		byte type = inputStream.readByte();
		// Both header bytes are already consumed when either check fails. The failure is an
		// IllegalArgumentException, not an IOException, so a caller catching only the declared
		// exception will not catch it.
		if (operation != 1 && operation != 2){
			throw new IllegalArgumentException("Unexpected operation: " + operation);
		}
		if (type != TYPE_CONTACTS_COLLECTION) {
			throw new IllegalArgumentException("Unexpected type: " + type + ", should be: " + TYPE_CONTACTS_COLLECTION);
		}
		long configNumber = inputStream.readLong();
		// The operation read from the header, 1 or 2, becomes this root's operation. The config is
		// rebuilt from the number before any child is read.
		ContactsDataTree contacts = new ContactsDataTree(operation, ContactsConfig.fromConfigNumber(configNumber));
		// The constructor sets config before this call, so any contact this root creates through
		// createChild receives that config.
		contacts.parseContent(inputStream);
		return contacts;
	}

	/**
	 * The id passed in becomes the contact id of the new node. An unknown tag throws instead of
	 * being skipped, which stops the parse of the whole snapshot.
	 */
	@Override
	protected AbstractDataTree createChild(byte operation, byte type, long id) {
		switch (type) {
		case TYPE_CONTACT:
			return new ContactDataTree(config, operation, id);
		default:
			throw new IllegalArgumentException("ContactsDataTree doesn't support child type=" + type);
		}
	}

	/**
	 * Maps a ContactsContract data mime type to a built-in tag. Each test calls equals on the
	 * platform constant, so a null mimeType never throws and falls through like any unlisted type.
	 * The result is 0 for anything unlisted; for example, the phone item type gives TYPE_PHONE
	 * (-47) and an app-defined mime type gives 0. The branches test distinct strings, so their
	 * order does not change the result.
	 */
	public static byte mimeTypeToNativeDataType(String mimeType) {
		byte result = 0;
		if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_PHONE;
		} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_EMAIL;
		} else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_STRUCTURED_NAME;
		} else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_EVENT;
		} else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_PHOTO;
		} else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_STRUCTURED_POSTAL;
		} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_ORGANIZATION;
		} else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_GROUP_MEMBERSHIP;
		} else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_IM;
		} else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_NICKNAME;
		} else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_NOTE;
		} else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_RELATION;
		} else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_SIP_ADDRESS;
		} else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
			result = TYPE_WEBSITE;
		}
		return result;
	}

	/**
	 * Converts a Phone.TYPE_* int to a location code. Every Phone type constant named here has its
	 * own code, so for example Phone.TYPE_WORK_MOBILE becomes 0x13 and
	 * nativeLocationTypeToPhoneType turns 0x13 back into Phone.TYPE_WORK_MOBILE.
	 */
	public static byte phoneTypeToNativeLocationType(int type) {
		// Any int not matched below, such as a value from a newer platform, is stored as
		// LOCATION_TYPE_OTHER and comes back as Phone.TYPE_OTHER.
		byte result = LOCATION_TYPE_OTHER;
		switch (type) {
		case CommonDataKinds.Phone.TYPE_HOME:
			result = LOCATION_TYPE_HOME;
			break;
		case CommonDataKinds.Phone.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.Phone.TYPE_MOBILE:
			result = LOCATION_TYPE_MOBILE;
			break;
		case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			result = LOCATION_TYPE_WORK_MOBILE;
			break;
		case CommonDataKinds.Phone.TYPE_FAX_WORK:
			result = LOCATION_TYPE_FAX_WORK;
			break;
		case CommonDataKinds.Phone.TYPE_FAX_HOME:
			result = LOCATION_TYPE_FAX_HOME;
			break;
		case CommonDataKinds.Phone.TYPE_PAGER:
			result = LOCATION_TYPE_PAGER;
			break;
		case CommonDataKinds.Phone.TYPE_WORK_PAGER:
			result = LOCATION_TYPE_WORK_PAGER;
			break;
		case CommonDataKinds.Phone.TYPE_CALLBACK:
			result = LOCATION_TYPE_CALLBACK;
			break;
		case CommonDataKinds.Phone.TYPE_CAR:
			result = LOCATION_TYPE_CAR;
			break;
		case CommonDataKinds.Phone.TYPE_OTHER_FAX:
			result = LOCATION_TYPE_OTHER_FAX;
			break;
		case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			result = LOCATION_TYPE_COMPANY_MAIN;
			break;
		case CommonDataKinds.Phone.TYPE_ISDN:
			result = LOCATION_TYPE_ISDN;
			break;
		case CommonDataKinds.Phone.TYPE_MAIN:
			result = LOCATION_TYPE_MAIN;
			break;
		case CommonDataKinds.Phone.TYPE_RADIO:
			result = LOCATION_TYPE_RADIO;
			break;
		case CommonDataKinds.Phone.TYPE_TELEX:
			result = LOCATION_TYPE_TELEX;
			break;
		case CommonDataKinds.Phone.TYPE_TTY_TDD:
			result = LOCATION_TYPE_TTY_TTD;
			break;
		case CommonDataKinds.Phone.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		case CommonDataKinds.Phone.TYPE_MMS:
			result = LOCATION_TYPE_MMS;
			break;
		case CommonDataKinds.Phone.TYPE_ASSISTANT:
			result = LOCATION_TYPE_ASSISTANT;
			break;
		case CommonDataKinds.Phone.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Reverse of phoneTypeToNativeLocationType. All 21 location codes are handled, so each phone
	 * type listed there survives a round trip. Any other byte becomes Phone.TYPE_OTHER.
	 */
	public static int nativeLocationTypeToPhoneType(byte type) {
		int result = CommonDataKinds.Phone.TYPE_OTHER;
		switch (type) {
		case LOCATION_TYPE_HOME:
			result = CommonDataKinds.Phone.TYPE_HOME;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.Phone.TYPE_OTHER;
			break;
		case LOCATION_TYPE_MOBILE:
			result = CommonDataKinds.Phone.TYPE_MOBILE;
			break;
		case LOCATION_TYPE_WORK_MOBILE:
			result = CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			break;
		case LOCATION_TYPE_FAX_WORK:
			result = CommonDataKinds.Phone.TYPE_FAX_WORK;
			break;
		case LOCATION_TYPE_FAX_HOME:
			result = CommonDataKinds.Phone.TYPE_FAX_HOME;
			break;
		case LOCATION_TYPE_PAGER:
			result = CommonDataKinds.Phone.TYPE_PAGER;
			break;
		case LOCATION_TYPE_WORK_PAGER:
			result = CommonDataKinds.Phone.TYPE_WORK_PAGER;
			break;
		case LOCATION_TYPE_CALLBACK:
			result = CommonDataKinds.Phone.TYPE_CALLBACK;
			break;
		case LOCATION_TYPE_CAR:
			result = CommonDataKinds.Phone.TYPE_CAR;
			break;
		case LOCATION_TYPE_OTHER_FAX:
			result = CommonDataKinds.Phone.TYPE_OTHER_FAX;
			break;
		case LOCATION_TYPE_COMPANY_MAIN:
			result = CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
			break;
		case LOCATION_TYPE_ISDN:
			result = CommonDataKinds.Phone.TYPE_ISDN;
			break;
		case LOCATION_TYPE_MAIN:
			result = CommonDataKinds.Phone.TYPE_MAIN;
			break;
		case LOCATION_TYPE_RADIO:
			result = CommonDataKinds.Phone.TYPE_RADIO;
			break;
		case LOCATION_TYPE_TELEX:
			result = CommonDataKinds.Phone.TYPE_TELEX;
			break;
		case LOCATION_TYPE_TTY_TTD:
			result = CommonDataKinds.Phone.TYPE_TTY_TDD;
			break;
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.Phone.TYPE_WORK;
			break;
		case LOCATION_TYPE_MMS:
			result = CommonDataKinds.Phone.TYPE_MMS;
			break;
		case LOCATION_TYPE_ASSISTANT:
			result = CommonDataKinds.Phone.TYPE_ASSISTANT;
			break;
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.Phone.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Only the five Email types listed map to their own codes; every other int is stored as
	 * LOCATION_TYPE_OTHER. Email.TYPE_MOBILE reuses LOCATION_TYPE_MOBILE, which phones also use.
	 */
	public static byte emailTypeToNativeLocationType(int type) {
		byte result = LOCATION_TYPE_OTHER;
		switch (type) {
		case CommonDataKinds.Email.TYPE_HOME:
			result = LOCATION_TYPE_HOME;
			break;
		case CommonDataKinds.Email.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.Email.TYPE_MOBILE:
			result = LOCATION_TYPE_MOBILE;
			break;
		case CommonDataKinds.Email.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		case CommonDataKinds.Email.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Location codes that only phones use, such as LOCATION_TYPE_CAR (0x9), fall to
	 * Email.TYPE_OTHER here. An email node holding such a code therefore comes back as an OTHER
	 * address.
	 */
	public static int nativeLocationTypeToEmailType(byte type) {
		int result = CommonDataKinds.Email.TYPE_OTHER;
		switch (type) {
		case LOCATION_TYPE_HOME:
			result = CommonDataKinds.Email.TYPE_HOME;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.Email.TYPE_OTHER;
			break;
		case LOCATION_TYPE_MOBILE:
			result = CommonDataKinds.Email.TYPE_MOBILE;
			break;
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.Email.TYPE_WORK;
			break;
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.Email.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Postal rows keep only home, work, other and custom. Any other StructuredPostal type int
	 * becomes LOCATION_TYPE_OTHER.
	 */
	public static byte postalTypeToNativeLocationType(int type) {
		byte result = LOCATION_TYPE_OTHER;
		switch (type) {
		case CommonDataKinds.StructuredPostal.TYPE_HOME:
			result = LOCATION_TYPE_HOME;
			break;
		case CommonDataKinds.StructuredPostal.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.StructuredPostal.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		case CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Reverse of postalTypeToNativeLocationType. Codes outside home, work, other and custom, such
	 * as LOCATION_TYPE_MOBILE, yield StructuredPostal.TYPE_OTHER.
	 */
	public static int nativeLocationTypeToPostalType(byte type) {
		int result = CommonDataKinds.StructuredPostal.TYPE_OTHER;
		switch (type) {
		case LOCATION_TYPE_HOME:
			result = CommonDataKinds.StructuredPostal.TYPE_HOME;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.StructuredPostal.TYPE_OTHER;
			break;
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.StructuredPostal.TYPE_WORK;
			break;
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * All four listed Event types map one-to-one; any other int becomes EVENT_TYPE_OTHER, the same
	 * code as Event.TYPE_OTHER.
	 */
	public static byte eventTypeToNativeEventType(int type) {
		byte result = EVENT_TYPE_OTHER;
		switch (type) {
		case CommonDataKinds.Event.TYPE_BIRTHDAY:
			result = EVENT_TYPE_BIRTHDAY;
			break;
		case CommonDataKinds.Event.TYPE_ANNIVERSARY:
			result = EVENT_TYPE_ANNIVERSARY;
			break;
		case CommonDataKinds.Event.TYPE_OTHER:
			result = EVENT_TYPE_OTHER;
			break;
		case CommonDataKinds.Event.TYPE_CUSTOM:
			result = EVENT_TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Reverse of eventTypeToNativeEventType. A byte outside 0x0 to 0x3 gives Event.TYPE_OTHER.
	 */
	public static int nativeEventTypeToEventType(byte type) {
		int result = CommonDataKinds.Event.TYPE_OTHER;
		switch (type) {
		case EVENT_TYPE_BIRTHDAY:
			result = CommonDataKinds.Event.TYPE_BIRTHDAY;
			break;
		case EVENT_TYPE_ANNIVERSARY:
			result = CommonDataKinds.Event.TYPE_ANNIVERSARY;
			break;
		case EVENT_TYPE_OTHER:
			result = CommonDataKinds.Event.TYPE_OTHER;
			break;
		case EVENT_TYPE_CUSTOM:
			result = CommonDataKinds.Event.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Organization rows reuse the location codes but only work, other and custom. For example,
	 * Organization.TYPE_WORK becomes LOCATION_TYPE_WORK (0x2).
	 */
	public static byte organizationTypeToNativeLocationType(int type) {
		byte result = LOCATION_TYPE_OTHER;
		switch (type) {
		case CommonDataKinds.Organization.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		case CommonDataKinds.Organization.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.Organization.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * LOCATION_TYPE_HOME and every other unlisted code give Organization.TYPE_OTHER. The three
	 * listed codes round-trip unchanged.
	 */
	public static int nativeLocationTypeToOrganizationType(byte type) {
		int result = CommonDataKinds.Organization.TYPE_OTHER;
		switch (type) {
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.Organization.TYPE_WORK;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.Organization.TYPE_OTHER;
			break;
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.Organization.TYPE_CUSTOM;
			break;
		}
		return result;
	}
	
	/**
	 * Converts the Im.TYPE_* location int (home, work, other, custom), not the protocol, to a
	 * location code. Unknown ints become LOCATION_TYPE_OTHER.
	 */
	public static byte imTypeToLocationType(int imType) {
		byte result = LOCATION_TYPE_OTHER;
		switch (imType) {
		case CommonDataKinds.Im.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		case CommonDataKinds.Im.TYPE_HOME:
			result = LOCATION_TYPE_HOME;
			break;
		case CommonDataKinds.Im.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.Im.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		}
		return result;
	}

	/**
	 * Reverse of imTypeToLocationType over the same four codes. Anything else gives Im.TYPE_OTHER.
	 */
	public static int nativeLocationTypeToImType(byte locType) {
		int result = CommonDataKinds.Im.TYPE_OTHER;
		switch (locType) {
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.Im.TYPE_CUSTOM;
			break;
		case LOCATION_TYPE_HOME:
			result = CommonDataKinds.Im.TYPE_HOME;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.Im.TYPE_OTHER;
			break;
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.Im.TYPE_WORK;
			break;
		}
		return result;
	}

	/**
	 * Converts an Im.PROTOCOL_* int to a native protocol code. The nine named protocols map
	 * one-to-one, for example Im.PROTOCOL_QQ to PROTOCOL_QQ (0x4). The platform's custom protocol
	 * and any unlisted int take the PROTOCOL_CUSTOM default, since no case names them.
	 */
	public static byte imProtocolToNativeProtocol(int protocol) {
		byte result = PROTOCOL_CUSTOM;
		switch (protocol) {
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
			result = PROTOCOL_AIM;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
			result = PROTOCOL_GOOGLE_TALK;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
			result = PROTOCOL_ICQ;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
			result = PROTOCOL_JABBER;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
			result = PROTOCOL_MSN;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
			result = PROTOCOL_QQ;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
			result = PROTOCOL_SKYPE;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
			result = PROTOCOL_YAHOO;
			break;
		case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
			result = PROTOCOL_NETMEETING;
			break;
		}
		return result;
	}

	public static int nativeProtocolToImProtocol(byte protocol) {
		// PROTOCOL_CUSTOM and any unknown code fall through to Im.PROTOCOL_CUSTOM. The reverse
		// method maps that value back to PROTOCOL_CUSTOM through its default.
		int result = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
		switch (protocol) {
		case PROTOCOL_AIM:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
			break;
		case PROTOCOL_GOOGLE_TALK:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
			break;
		case PROTOCOL_ICQ:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
			break;
		case PROTOCOL_JABBER:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
			break;
		case PROTOCOL_MSN:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
			break;
		case PROTOCOL_QQ:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
			break;
		case PROTOCOL_SKYPE:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
			break;
		case PROTOCOL_YAHOO:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
			break;
		case PROTOCOL_NETMEETING:
			result = ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;
			break;
		}
		return result;
	}

	/**
	 * Unknown nickname ints take the same NICKNAME_DEFAULT (0x0) as Nickname.TYPE_DEFAULT, so
	 * after storage the two cannot be told apart.
	 */
	public static byte nicknameTypeToNativeType(int nicknameType) {
		byte result = NICKNAME_DEFAULT;
		switch (nicknameType) {
		case CommonDataKinds.Nickname.TYPE_DEFAULT:
			result = NICKNAME_DEFAULT;
			break;
		case CommonDataKinds.Nickname.TYPE_INITIALS:
			result = NICKNAME_INITIALS;
			break;
		case CommonDataKinds.Nickname.TYPE_MAIDEN_NAME:
			result = NICKNAME_MAIDEN_NAME;
			break;
		case CommonDataKinds.Nickname.TYPE_OTHER_NAME:
			result = NICKNAME_OTHER_NAME;
			break;
		case CommonDataKinds.Nickname.TYPE_SHORT_NAME:
			result = NICKNAME_SHORT_NAME;
			break;
		case CommonDataKinds.Nickname.TYPE_CUSTOM:
			result = NICKNAME_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Reverse of nicknameTypeToNativeType. A byte above 0x5 becomes Nickname.TYPE_DEFAULT.
	 */
	public static int nativeToNicknameType(byte nType) {
		int result = CommonDataKinds.Nickname.TYPE_DEFAULT;
		switch (nType) {
		case NICKNAME_DEFAULT:
			result = CommonDataKinds.Nickname.TYPE_DEFAULT;
			break;
		case NICKNAME_INITIALS:
			result = CommonDataKinds.Nickname.TYPE_INITIALS;
			break;
		case NICKNAME_MAIDEN_NAME:
			result = CommonDataKinds.Nickname.TYPE_MAIDEN_NAME;
			break;
		case NICKNAME_OTHER_NAME:
			result = CommonDataKinds.Nickname.TYPE_OTHER_NAME;
			break;
		case NICKNAME_SHORT_NAME:
			result = CommonDataKinds.Nickname.TYPE_SHORT_NAME;
			break;
		case NICKNAME_CUSTOM:
			result = CommonDataKinds.Nickname.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * The fallback is RELATION_RELATIVE (0xB), not the custom code. An unknown relation int is
	 * therefore stored as if it were Relation.TYPE_RELATIVE and comes back as that type.
	 */
	public static byte relationTypeToNativeType(int relationType) {
		byte result = RELATION_RELATIVE;
		switch (relationType) {
		case CommonDataKinds.Relation.TYPE_ASSISTANT:
			result = RELATION_ASSISTANT;
			break;
		case CommonDataKinds.Relation.TYPE_BROTHER:
			result = RELATION_BROTHER;
			break;
		case CommonDataKinds.Relation.TYPE_CHILD:
			result = RELATION_CHILD;
			break;
		case CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER:
			result = RELATION_DOMESTIC_PARTNER;
			break;
		case CommonDataKinds.Relation.TYPE_FATHER:
			result = RELATION_FATHER;
			break;
		case CommonDataKinds.Relation.TYPE_FRIEND:
			result = RELATION_FRIEND;
			break;
		case CommonDataKinds.Relation.TYPE_MANAGER:
			result = RELATION_MANAGER;
			break;
		case CommonDataKinds.Relation.TYPE_MOTHER:
			result = RELATION_MOTHER;
			break;
		case CommonDataKinds.Relation.TYPE_PARENT:
			result = RELATION_PARENT;
			break;
		case CommonDataKinds.Relation.TYPE_PARTNER:
			result = RELATION_PARTNER;
			break;
		case CommonDataKinds.Relation.TYPE_REFERRED_BY:
			result = RELATION_REFERRED_BY;
			break;
		case CommonDataKinds.Relation.TYPE_RELATIVE:
			result = RELATION_RELATIVE;
			break;
		case CommonDataKinds.Relation.TYPE_SISTER:
			result = RELATION_SISTER;
			break;
		case CommonDataKinds.Relation.TYPE_SPOUSE:
			result = RELATION_SPOUSE;
			break;
		case CommonDataKinds.Relation.TYPE_CUSTOM:
			result = RELATION_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * Reverse of relationTypeToNativeType. All fifteen codes are handled; a byte above 0xE gives
	 * Relation.TYPE_RELATIVE.
	 */
	public static int nativeTypeToRelationType(byte nType) {
		int result = CommonDataKinds.Relation.TYPE_RELATIVE;
		switch (nType) {
		case RELATION_ASSISTANT:
			result = CommonDataKinds.Relation.TYPE_ASSISTANT;
			break;
		case RELATION_BROTHER:
			result = CommonDataKinds.Relation.TYPE_BROTHER;
			break;
		case RELATION_CHILD:
			result = CommonDataKinds.Relation.TYPE_CHILD;
			break;
		case RELATION_DOMESTIC_PARTNER:
			result = CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER;
			break;
		case RELATION_FATHER:
			result = CommonDataKinds.Relation.TYPE_FATHER;
			break;
		case RELATION_FRIEND:
			result = CommonDataKinds.Relation.TYPE_FRIEND;
			break;
		case RELATION_MANAGER:
			result = CommonDataKinds.Relation.TYPE_MANAGER;
			break;
		case RELATION_MOTHER:
			result = CommonDataKinds.Relation.TYPE_MOTHER;
			break;
		case RELATION_PARENT:
			result = CommonDataKinds.Relation.TYPE_PARENT;
			break;
		case RELATION_PARTNER:
			result = CommonDataKinds.Relation.TYPE_PARTNER;
			break;
		case RELATION_REFERRED_BY:
			result = CommonDataKinds.Relation.TYPE_REFERRED_BY;
			break;
		case RELATION_RELATIVE:
			result = CommonDataKinds.Relation.TYPE_RELATIVE;
			break;
		case RELATION_SISTER:
			result = CommonDataKinds.Relation.TYPE_SISTER;
			break;
		case RELATION_SPOUSE:
			result = CommonDataKinds.Relation.TYPE_SPOUSE;
			break;
		case RELATION_CUSTOM:
			result = CommonDataKinds.Relation.TYPE_CUSTOM;
			break;
		}
		return result;
	}

	/**
	 * SIP rows use the location codes for home, work, other and custom only. Unknown ints become
	 * LOCATION_TYPE_OTHER.
	 */
	public static byte sipTypeToNativeLocationType(int sipType) {
		byte result = LOCATION_TYPE_OTHER;
		switch (sipType) {
		case CommonDataKinds.SipAddress.TYPE_CUSTOM:
			result = LOCATION_TYPE_CUSTOM;
			break;
		case CommonDataKinds.SipAddress.TYPE_HOME:
			result = LOCATION_TYPE_HOME;
			break;
		case CommonDataKinds.SipAddress.TYPE_OTHER:
			result = LOCATION_TYPE_OTHER;
			break;
		case CommonDataKinds.SipAddress.TYPE_WORK:
			result = LOCATION_TYPE_WORK;
			break;
		}
		return result;
	}

	/**
	 * Reverse of sipTypeToNativeLocationType. Any code outside the four listed gives
	 * SipAddress.TYPE_OTHER.
	 */
	public static int nativeLocationTypeToSipType(byte nType) {
		int result = CommonDataKinds.SipAddress.TYPE_OTHER;
		switch (nType) {
		case LOCATION_TYPE_CUSTOM:
			result = CommonDataKinds.SipAddress.TYPE_CUSTOM;
			break;
		case LOCATION_TYPE_HOME:
			result = CommonDataKinds.SipAddress.TYPE_HOME;
			break;
		case LOCATION_TYPE_OTHER:
			result = CommonDataKinds.SipAddress.TYPE_OTHER;
			break;
		case LOCATION_TYPE_WORK:
			result = CommonDataKinds.SipAddress.TYPE_WORK;
			break;
		}
		return result;
	}

	/**
	 * All eight Website types map one-to-one, for example Website.TYPE_FTP to WEBSITE_FTP (0x5).
	 * Unknown ints become WEBSITE_OTHER.
	 */
	public static byte websiteTypeToNativeType(int websiteType) {
		byte result = WEBSITE_OTHER;
		switch (websiteType) {
		case CommonDataKinds.Website.TYPE_BLOG:
			result = WEBSITE_BLOG;
			break;
		case CommonDataKinds.Website.TYPE_CUSTOM:
			result = WEBSITE_CUSTOM;
			break;
		case CommonDataKinds.Website.TYPE_FTP:
			result = WEBSITE_FTP;
			break;
		case CommonDataKinds.Website.TYPE_HOME:
			result = WEBSITE_HOME;
			break;
		case CommonDataKinds.Website.TYPE_HOMEPAGE:
			result = WEBSITE_HOMEPAGE;
			break;
		case CommonDataKinds.Website.TYPE_OTHER:
			result = WEBSITE_OTHER;
			break;
		case CommonDataKinds.Website.TYPE_PROFILE:
			result = WEBSITE_PROFILE;
			break;
		case CommonDataKinds.Website.TYPE_WORK:
			result = WEBSITE_WORK;
			break;
		}
		return result;
	}

	/**
	 * Reverse of websiteTypeToNativeType. A byte above 0x7 gives Website.TYPE_OTHER.
	 */
	public static int nativeTypeToWebsiteType(byte nType) {
		int result = CommonDataKinds.Website.TYPE_OTHER;
		switch (nType) {
		case WEBSITE_BLOG:
			result = CommonDataKinds.Website.TYPE_BLOG;
			break;
		case WEBSITE_CUSTOM:
			result = CommonDataKinds.Website.TYPE_CUSTOM;
			break;
		case WEBSITE_FTP:
			result = CommonDataKinds.Website.TYPE_FTP;
			break;
		case WEBSITE_HOME:
			result = CommonDataKinds.Website.TYPE_HOME;
			break;
		case WEBSITE_HOMEPAGE:
			result = CommonDataKinds.Website.TYPE_HOMEPAGE;
			break;
		case WEBSITE_OTHER:
			result = CommonDataKinds.Website.TYPE_OTHER;
			break;
		case WEBSITE_PROFILE:
			result = CommonDataKinds.Website.TYPE_PROFILE;
			break;
		case WEBSITE_WORK:
			result = CommonDataKinds.Website.TYPE_WORK;
			break;
		}
		return result;
	}

	/**
	 * One node per contact, with the contact id as its node id. Its children are a
	 * ContactDetailsTree and one data node per accepted data row, whether they come from a cursor
	 * or from a stream.
	 */
	static class ContactDataTree extends ConstructedDataTree<ContactDataTree> {

		/**
		 * The config handed down by the root. It is passed to every details child this node
		 * creates, and copyEmpty carries it into copies.
		 */
		private ContactsConfig config;

		/**
		 * Builds a contact from the cursor's current row and the rows after it. The current row
		 * must already belong to id, because it is read before any id check. On return the cursor
		 * sits on the first row of another contact or after the last row, which is what lets load
		 * loop without moving the cursor itself.
		 */
		ContactDataTree(long id, ContactsConfig config, Cursor cursor) {
			this(config, (byte) 1, id);

			// The details node reads contact-level columns from the first row of this contact
			// only; later rows of the same contact are used only for data.
			addChild(new ContactDetailsTree(config, cursor));

			final int indexContactId = config.INDEX_CONTACT_ID;
			// An index of -1 means the cursor carries no data rows. Each contact then has exactly
			// one row, and the else branch below steps past it.
			if (config.indexDataId != -1) {
				while (true) {
					// createData returns null for rows it rejects, such as an unknown account, an
					// empty phone number or an unrecognized mime type. Those rows are still
					// consumed by the move below; they just add no child.
					DataDataTree data = DataDataTree.createData(config, cursor);
					if (data != null) {
						addChild(data);
					}
					// The move happens after the row is read, and the id test below decides
					// whether the new row still belongs here. For example, with ids 5, 5, 7 and id
					// 5, rows 0 and 1 become children and the loop stops on row 2 without reading
					// it.
					cursor.moveToNext();
					if (cursor.isAfterLast()) {
						break;
					} else {
						long currentContactId = cursor.getLong(indexContactId);
						if (currentContactId != id) 
							break;
					}
				}
			} else {
				// Without data rows the contact has only its own row.
				cursor.moveToNext();
			}			
		}

		/**
		 * Bare node for parsing or copying: it has no children until the inherited parsing or
		 * copying code adds them.
		 */
		ContactDataTree(ContactsConfig config, byte operation, long id) {
			super(operation, TYPE_CONTACT, id);
			this.config = config;
		}

		/**
		 * Rebuilds a data node from its tag, with the given id as the data row id. The details tag
		 * ignores id, because details nodes always use 0.
		 */
		@Override
		protected AbstractDataTree createChild(byte operation, byte type, long id) {

			switch (type) {
			case TYPE_CONTACT_DETAILS:
				return new ContactDetailsTree(config, operation);
			case TYPE_PHONE:
				return new PhoneDataTree(operation, id);
			case TYPE_EMAIL:
				return new EmailDataTree(operation, id);
			case TYPE_STRUCTURED_NAME:
				return new StructuredNameDataTree(operation, id);
			case TYPE_EVENT:
				return new EventDataTree(operation, id);
			case TYPE_ORGANIZATION:
				return new OrganizationDataTree(operation, id);
			case TYPE_PHOTO:
				return new PhotoDataTree(operation, id);
			case TYPE_STRUCTURED_POSTAL:
				return new StructuredPostalDataTree(operation, id);
			case TYPE_GROUP_MEMBERSHIP:
				return new GroupMembershipDataTree(operation, id);
			case TYPE_IM:
				return new ImDataTree(operation, id);
			case TYPE_NICKNAME:
				return new NicknameDataTree(operation, id);
			case TYPE_NOTE:
				return new NoteDataTree(operation, id);
			case TYPE_RELATION:
				return new RelationDataTree(operation, id);
			case TYPE_SIP_ADDRESS:
				return new SipAddressDataTree(operation, id);
			case TYPE_WEBSITE:
				return new WebsiteDataTree(operation, id);
			case TYPE_CUSTOM_KIND:
				return new CustomKindDataTree(operation, id);
			default:
				// A tag is a signed byte, so toHexString sign-extends it. For example,
				// TYPE_NEW_GROUP_MEMBERSHIP (0xE0, -32) appears as ffffffe0.
				throw new IllegalArgumentException("Unsupported child type: 0x" + Integer.toHexString(type));
			}
		}

		/**
		 * The copy keeps this contact's id and config and takes only the new operation.
		 */
		@Override
		protected ContactDataTree copyEmpty(byte operation) {
			return new ContactDataTree(config, operation, id);
		}
	}

	/**
	 * Contact-level values (starred flag, display name, lookup key, photo id, name raw contact id
	 * and ringtone) that sit beside the data rows. Its node id is always 0, since each contact has
	 * just one.
	 */
	static class ContactDetailsTree extends PrimitiveDataTree<ContactDetailsTree> {
		boolean isStarred; 
		String displayName;
		String lookupKey;
		long photoId;
		long nameRawContactId;
		String ringtoneUri;
		ContactsConfig config;

		/**
		 * Each field is read only if the config has a column for it. Otherwise it keeps its Java
		 * default (false, null or 0), and that default is what gets compared and serialized.
		 */
		ContactDetailsTree(ContactsConfig config, Cursor cursor) {
			this(config, (byte) 1);
			if (config.indexContactIsStarred != -1) {
				// Only the integer 1 counts as starred; 0 or any other value leaves isStarred
				// false.
				isStarred = cursor.getInt(config.indexContactIsStarred) == 1;
			}
			if (config.indexDisplayName != -1) {
				displayName = cursor.getString(config.indexDisplayName);
			}
			if (config.indexLookupKey != -1) {
				lookupKey = cursor.getString(config.indexLookupKey);
			}
			if (config.indexContactPhotoId != -1) {
	            photoId = cursor.getLong(config.indexContactPhotoId);
			}
			if (config.indexNameRawContactId != -1) {
				nameRawContactId = cursor.getLong(config.indexNameRawContactId);
			}
			if (config.indexRingtone != -1) {
				ringtoneUri = cursor.getString(config.indexRingtone);
			}
		}

		/**
		 * Used by ContactDataTree.createChild and copyEmpty. The fields stay at their defaults
		 * until parseContent or setContentFrom fills them.
		 */
		ContactDetailsTree(ContactsConfig config, byte operation) {
			super(operation, TYPE_CONTACT_DETAILS, 0);
			this.config = config;
		}

		/**
		 * Unlike the data nodes, which compare only dataVersion, details compare every field.
		 * TextUtils.equals treats two nulls as equal and a null and a non-null string as
		 * different.
		 */
		@Override
		public boolean contentEquals(ContactDetailsTree otherDetails) {
			return isStarred == otherDetails.isStarred &&
			TextUtils.equals(displayName, otherDetails.displayName) &&
			TextUtils.equals(lookupKey, otherDetails.lookupKey) && 
			photoId == otherDetails.photoId &&
			nameRawContactId == otherDetails.nameRawContactId &&
			TextUtils.equals(ringtoneUri, otherDetails.ringtoneUri);
		}

		/**
		 * The copy keeps this node's config. The content fields stay empty until setContentFrom or
		 * parseContent runs.
		 */
		@Override
		protected ContactDetailsTree copyEmpty(byte operation) {
			return new ContactDetailsTree(config, operation);
		}

		/**
		 * Copies the six content fields but not config, which stays the one this node was built
		 * with.
		 */
		@Override
		protected void setContentFrom(ContactDetailsTree details) {
			this.isStarred = details.isStarred; 
			this.displayName = details.displayName;
			this.lookupKey = details.lookupKey;
			this.photoId = details.photoId;
			this.nameRawContactId = details.nameRawContactId;
			this.ringtoneUri = details.ringtoneUri;
		}

		/**
		 * Fixed layout: a boolean byte, two nullable strings, two 8-byte longs, then one more
		 * nullable string. parseContent reads them in exactly this order, so a field added here
		 * must be added at the same position there.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			out.writeBoolean(isStarred);
			writeStringMaybeNull(out, displayName);
			writeStringMaybeNull(out, lookupKey);
			out.writeLong(photoId);
			out.writeLong(nameRawContactId);
			writeStringMaybeNull(out, ringtoneUri);
		}

		/**
		 * Reads the fields in the order writeContent writes them. A mismatch would shift every
		 * later field of this contact and its siblings in the stream.
		 */
		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			this.isStarred = in.readBoolean();
			this.displayName = readStringMaybeNull(in);
			this.lookupKey = readStringMaybeNull(in);
			this.photoId = in.readLong();
			this.nameRawContactId = in.readLong();
			this.ringtoneUri = readStringMaybeNull(in);
		}

		/**
		 * Quotes only the display name; the lookup key and ringtone are printed bare, and nulls
		 * print as null.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Details [");
			sb.append("isStarred=").append(isStarred);
			sb.append(" displayName=\"").append(displayName).append("\"");
			sb.append(" lookupKey=").append(lookupKey);
			sb.append(" photoId=").append(photoId);
			sb.append(" nameRawContactId=").append(nameRawContactId);
			sb.append(" ringtoneUri=").append(ringtoneUri);
			sb.append(']');
			return sb.toString();
		}

	}

	/**
	 * Photo row. Beyond the shared data fields it stores only fullSizeId, read from DATA14 on API
	 * 14 and newer and 0 otherwise.
	 */
	static class PhotoDataTree extends DataDataTree<PhotoDataTree> {
		long fullSizeId;

		/**
		 * Cursor-path constructor used by createData. The shared fields go to DataDataTree with
		 * operation 1.
		 */
		PhotoDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				long fullSizeId, long rawContactId) {
			super(TYPE_PHOTO, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.fullSizeId = fullSizeId;
		}

		PhotoDataTree(byte operation, long id) {
			super(operation, TYPE_PHOTO, id);
		}

		@Override
		protected PhotoDataTree copyEmpty(byte operation) {
			return new PhotoDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(PhotoDataTree photo) {
			super.setContentFrom(photo);
			this.fullSizeId = photo.fullSizeId;
		}

		/**
		 * The shared data fields are written first and the photo's long after them. parseContent
		 * reads in the same order.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			out.writeLong(fullSizeId);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.fullSizeId = in.readLong();
		}

		/**
		 * Uses dataFieldsToString for the shared fields and adds fullSizeId.
		 */
		@Override
		public String toString() {
			return "Photo [" + dataFieldsToString() + " fullSizeId=" + fullSizeId + "]";
		}
	}

	/**
	 * Row whose mime type has no built-in tag but matches a CustomDataKind. The summary and
	 * detailed strings are the cursor values of the columns the kind names, resolved when the row
	 * was read, not the column tags.
	 */
	static class CustomKindDataTree extends DataDataTree<CustomKindDataTree> {
		String mime;
		String summary;
		String detailed;
		int iconRes;
		String packageName;

		/**
		 * Note that the argument order (summary, detailed, iconRes, packageName, accountId)
		 * differs from the shared-fields order of the other data constructors.
		 */
		CustomKindDataTree(long id, String mime,int dataVersion,
				boolean isPrimary, boolean isSuperPrimary, String summary, String detailed,
				int iconRes, String packageName, int accountId, long rawContactId) {
			super(TYPE_CUSTOM_KIND, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.mime = mime;
			this.summary = summary;
			this.detailed = detailed;
			this.iconRes = iconRes;
			this.packageName = packageName;
		}

		CustomKindDataTree(byte operation, long id) {
			super(operation, TYPE_CUSTOM_KIND, id);
		}

		@Override
		protected CustomKindDataTree copyEmpty(byte operation) {
			return new CustomKindDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(CustomKindDataTree custom) {
			super.setContentFrom(custom);
			this.mime = custom.mime;
			this.summary = custom.summary;
			this.detailed = custom.detailed;
			this.iconRes = custom.iconRes;
			this.packageName = custom.packageName;
		}

		/**
		 * iconRes is written before the four strings, unlike the field declaration order.
		 * parseContent mirrors this, and both must change together.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			out.writeInt(iconRes);
			writeStringMaybeNull(out, mime);			
			writeStringMaybeNull(out, summary);			
			writeStringMaybeNull(out, detailed);
			writeStringMaybeNull(out, packageName);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.iconRes = in.readInt();
			this.mime = readStringMaybeNull(in);
			this.summary = readStringMaybeNull(in);
			this.detailed = readStringMaybeNull(in);
			this.packageName = readStringMaybeNull(in);
		}

		/**
		 * Labels the summary and detailed values as columns, although they hold the resolved text.
		 */
		@Override
		public String toString() {
			return "CustomKind [" + dataFieldsToString() + " mimeType=" + mime + " summaryColumn=" + summary + " detailedColumn="
			+ detailed + " iconRes=" + iconRes + " packageName=" + packageName + "]";
		}

	}
	
	/**
	 * Group membership row holding the group id read as a long from DATA1.
	 */
	static class GroupMembershipDataTree extends DataDataTree<GroupMembershipDataTree> {
		long groupId;

		GroupMembershipDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				long groupId, long rawContactId) {
			super(TYPE_GROUP_MEMBERSHIP, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.groupId = groupId;
		}

		GroupMembershipDataTree(byte operation, long id){
			super(operation, TYPE_GROUP_MEMBERSHIP, id);
		}

		/**
		 * The copy keeps the row id; the group id and shared fields arrive through setContentFrom
		 * or parseContent.
		 */
		@Override
		protected GroupMembershipDataTree copyEmpty(byte operation) {
			return new GroupMembershipDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(GroupMembershipDataTree group) {
			super.setContentFrom(group);
			this.groupId = group.groupId;
		}

		/**
		 * groupId is written as 8 bytes after the shared fields and read back in the same place.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			out.writeLong(groupId);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.groupId = in.readLong();
		}

		@Override
		public String toString() {
			return "GroupMembership [" + dataFieldsToString() + " groupId=" + groupId + "]";
		}

	}

	/**
	 * Organization row. type holds a location code from organizationTypeToNativeLocationType, and
	 * the other fields are the DATA1 to DATA9 strings in cursor order.
	 */
	static class OrganizationDataTree extends DataDataTree<OrganizationDataTree> {
		String company;
		byte type;
		String customLabel;
		String title;
		String department;
		String jobDescription;
		String symbol;
		String phoneticName;
		String officeLocation;

		/**
		 * The positional arguments match the cursor columns read in createData: company from
		 * DATA1, the type code, the label from DATA3, then DATA4 through DATA9.
		 */
		OrganizationDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String company, byte type, String customLabel, String title, 
				String department, String jobDescription, String symbol, 
				String phoneticName, String officeLocation, int accountId, long rawContactId) {
			super(TYPE_ORGANIZATION, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.company = company;
			this.type = type;
			this.customLabel = customLabel;
			this.title = title;
			this.department = department;
			this.jobDescription = jobDescription;
			this.symbol = symbol;
			this.phoneticName = phoneticName;
			this.officeLocation = officeLocation;
		}

		OrganizationDataTree(byte operation, long id){
			super(operation, TYPE_ORGANIZATION, id);
		}

		/**
		 * The type byte sits between company and customLabel. parseContent reads it in the same
		 * slot, so reordering one side corrupts every later string.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, company);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
			writeStringMaybeNull(out, title);
			writeStringMaybeNull(out, department);
			writeStringMaybeNull(out, jobDescription);
			writeStringMaybeNull(out, symbol);
			writeStringMaybeNull(out, phoneticName);
			writeStringMaybeNull(out, officeLocation);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.company = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
			this.title = readStringMaybeNull(in);
			this.department = readStringMaybeNull(in);
			this.jobDescription = readStringMaybeNull(in);
			this.symbol = readStringMaybeNull(in);
			this.phoneticName = readStringMaybeNull(in);
			this.officeLocation = readStringMaybeNull(in);
		}

		@Override
		protected OrganizationDataTree copyEmpty(byte operation) {
			return new OrganizationDataTree(operation, id);
		}

		/**
		 * Copies the shared fields through super, then all nine organization fields, including the
		 * type code.
		 */
		@Override
		protected void setContentFrom(OrganizationDataTree org) {
			super.setContentFrom(org);
			this.company = org.company;
			this.type = org.type;
			this.customLabel = org.customLabel;
			this.title = org.title;
			this.department = org.department;
			this.jobDescription = org.jobDescription;
			this.symbol = org.symbol;
			this.phoneticName = org.phoneticName;
			this.officeLocation = org.officeLocation;
		}

		@Override
		public String toString() {
			return "Organization ["+dataFieldsToString() + " company=\"" + company + "\"" + 
			" type=" + type + " customLabel=\"" + customLabel + "\" title=\"" + title + "\"" + 
			" department=\"" + department + "\" jobDescription=\"" + jobDescription + "\"" + 
			" symbol=\"" + symbol + "\" phoneticName=\"" + phoneticName + "\" officeLocation=\"" + officeLocation + "\"]";
		}

	}

	/**
	 * Postal row. type holds a location code from postalTypeToNativeLocationType, and the strings
	 * are DATA1 and DATA3 through DATA10.
	 */
	static class StructuredPostalDataTree extends DataDataTree<StructuredPostalDataTree> {
		String formattedAddress;
		byte type;
		String customLabel;
		String street;
		String pobox;
		String neighborhood;
		String city;
		String region;
		String postcode;
		String country;

		StructuredPostalDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String formattedAddress, byte type, String customLabel, String street, 
				String pobox, String neighborhood, String city, String region, String postcode, 
				String country, int accountId, long rawContactId) {
			super(TYPE_STRUCTURED_POSTAL, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.formattedAddress = formattedAddress;
			this.type = type;
			this.customLabel = customLabel;
			this.street = street;
			this.pobox = pobox;
			this.neighborhood = neighborhood;
			this.city = city;
			this.region = region;
			this.postcode = postcode;
			this.country = country;
		}

		StructuredPostalDataTree(byte operation, long id){
			super(operation, TYPE_STRUCTURED_POSTAL, id);
		}

		/**
		 * The formatted address comes first, then the type byte, then the label and the seven
		 * address parts. parseContent must keep this sequence.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, formattedAddress);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
			writeStringMaybeNull(out, street);
			writeStringMaybeNull(out, pobox);
			writeStringMaybeNull(out, neighborhood);
			writeStringMaybeNull(out, city);
			writeStringMaybeNull(out, region);
			writeStringMaybeNull(out, postcode);
			writeStringMaybeNull(out, country);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.formattedAddress = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
			this.street = readStringMaybeNull(in);
			this.pobox = readStringMaybeNull(in);
			this.neighborhood = readStringMaybeNull(in);
			this.city = readStringMaybeNull(in);
			this.region = readStringMaybeNull(in);
			this.postcode = readStringMaybeNull(in);
			this.country = readStringMaybeNull(in);
		}

		@Override
		protected StructuredPostalDataTree copyEmpty(byte operation) {
			return new StructuredPostalDataTree(operation, id);
		}

		/**
		 * The shared fields are copied through super first, then the ten postal fields.
		 */
		@Override
		protected void setContentFrom(StructuredPostalDataTree postal) {
			super.setContentFrom(postal);
			this.formattedAddress = postal.formattedAddress;
			this.type = postal.type;
			this.customLabel = postal.customLabel;
			this.street = postal.street;
			this.pobox = postal.pobox;
			this.neighborhood = postal.neighborhood;
			this.city = postal.city;
			this.region = postal.region;
			this.postcode = postal.postcode;
			this.country = postal.country;
		}

		@Override
		public String toString() {
			return "Postal ["+dataFieldsToString() + " formattedAddress=\"" + formattedAddress + 
			"\" type=" + type + " customLabel=\"" + customLabel + 
			"\" street=\"" + street + "\" pobox=\"" + pobox + "\" " +
			"neighborhood=\"" + neighborhood + "\" city=\"" + city + "\" region=\"" + region + "\" " +
			"postcode=\"" + postcode + "\" country=\"" + country + "\"]";
		}

	}

	/**
	 * Name row. Its display name is the DATA1 value of this row, separate from the contact-level
	 * display name in ContactDetailsTree.
	 */
	static class StructuredNameDataTree extends DataDataTree<StructuredNameDataTree> {
		String displayName;
		String firstName;
		String lastName;
		String middleName;
		String prefix;
		String suffix;

		StructuredNameDataTree(long id, int dataVersion,
				boolean isPrimary, boolean isSuperPrimary, String displayName, 
				String firstName, String lastName, String middleName, String prefix, 
				String suffix, int accountId, long rawContactId) {
			super(TYPE_STRUCTURED_NAME, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.displayName = displayName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.middleName = middleName;
			this.prefix = prefix;
			this.suffix = suffix;
		}

		StructuredNameDataTree(byte operation, long id){
			super(operation, TYPE_STRUCTURED_NAME, id);
		}

		/**
		 * Six nullable strings follow the shared fields, in the same order parseContent reads
		 * them.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, displayName);
			writeStringMaybeNull(out, firstName);
			writeStringMaybeNull(out, lastName);
			writeStringMaybeNull(out, middleName);
			writeStringMaybeNull(out, prefix);
			writeStringMaybeNull(out, suffix);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.displayName = readStringMaybeNull(in);
			this.firstName = readStringMaybeNull(in);
			this.lastName = readStringMaybeNull(in);
			this.middleName = readStringMaybeNull(in);
			this.prefix = readStringMaybeNull(in);
			this.suffix = readStringMaybeNull(in);
		}

		@Override
		protected StructuredNameDataTree copyEmpty(byte operation) {
			return new StructuredNameDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(StructuredNameDataTree name) {
			super.setContentFrom(name);
			this.displayName = name.displayName;
			this.firstName = name.firstName;
			this.lastName = name.lastName;
			this.middleName = name.middleName;
			this.prefix = name.prefix;
			this.suffix = name.suffix;
		}

		@Override
		public String toString() {
			return "Name [" + dataFieldsToString() + " displayName=\"" + displayName + "\" firstName=\"" + firstName + "\" lastName=\"" + 
			lastName + "\" middleName=\"" + middleName + "\" prefix=\"" + prefix + "\" suffix=\"" + suffix +"\"]";
		}

	}

	/**
	 * Event row. eventDate is the raw DATA1 string, kept without parsing, and eventType is a code
	 * from eventTypeToNativeEventType.
	 */
	static class EventDataTree extends DataDataTree<EventDataTree> {
		String eventDate;
		byte eventType;
		String customLabel;

		EventDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String eventDate, byte eventType, String customLabel, int accountId, long rawContactId) {
			super(TYPE_EVENT, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.eventDate = eventDate;
			this.eventType = eventType;
			this.customLabel = customLabel;
		}

		EventDataTree(byte operation, long id){
			super(operation, TYPE_EVENT, id);
		}

		/**
		 * The date string, then the type byte, then the label, mirrored by parseContent.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, eventDate);
			out.writeByte(eventType);
			writeStringMaybeNull(out, customLabel);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.eventDate = readStringMaybeNull(in);
			this.eventType = in.readByte();
			this.customLabel = readStringMaybeNull(in);
		}

		@Override
		protected EventDataTree copyEmpty(byte operation) {
			return new EventDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(EventDataTree event) {
			super.setContentFrom(event);
			this.eventDate = event.eventDate;
			this.eventType = event.eventType;
			this.customLabel = event.customLabel;
		}

		@Override
		public String toString() {
			return "Event [" + dataFieldsToString() + " date=\"" + eventDate + "\" type=" + eventType + " customLabel=\"" + 
			customLabel + "\"]";
		}

	}

	/**
	 * Shared base for phone and email rows holding an address, a location code and a label. It
	 * owns their serialization and copying, so the two subclasses add only their tag, copyEmpty
	 * and toString. The self-bounded T lets setContentFrom read those fields from a node of the
	 * same subclass.
	 */
	abstract static class ConnectionDataTree<T extends ConnectionDataTree<T>> extends DataDataTree<T> {

		protected String address;
		protected byte locationType;
		protected String label;

		ConnectionDataTree(byte type, long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String address, byte locationType, String label, int accountId, long rawContactId) {
			super(type, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.address = address;
			this.locationType = locationType;
			this.label = label;
		}

		ConnectionDataTree(byte operation, byte type, long id){
			super(operation, type, id);
		}

		/**
		 * The address, the location byte, then the label, after the shared data fields.
		 * PhoneDataTree and EmailDataTree inherit this layout unchanged.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, address);
			out.writeByte(locationType);
			writeStringMaybeNull(out, label);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.address = readStringMaybeNull(in);
			this.locationType = in.readByte();
			this.label = readStringMaybeNull(in);
		}

		/**
		 * Copies the shared data fields through super and then the three connection fields.
		 */
		@Override
		protected void setContentFrom(T conn) {
			super.setContentFrom(conn);
			this.address = conn.address;
			this.locationType = conn.locationType;
			this.label = conn.label;
		}
	}

	/**
	 * Phone row. address holds the number from DATA1, and locationType comes from
	 * phoneTypeToNativeLocationType.
	 */
	static class PhoneDataTree extends ConnectionDataTree<PhoneDataTree> {

		PhoneDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String address, byte locationType, String label, int accountId, long rawContactId) {
			super(TYPE_PHONE, id, dataVersion, isPrimary, isSuperPrimary, address, locationType, label, accountId, rawContactId);
		}

		PhoneDataTree(byte operation, long id) {
			super(operation, TYPE_PHONE, id);
		}

		@Override
		protected PhoneDataTree copyEmpty(byte operation) {
			return new PhoneDataTree(operation, id);
		}

		@Override
		public String toString() {
			return "Phone [" + dataFieldsToString() + " number=" + address + " locationType=" + locationType + " label=" + 
			label + "]";
		}

	}

	/**
	 * Email row. address holds DATA1, and locationType comes from emailTypeToNativeLocationType.
	 */
	static class EmailDataTree extends ConnectionDataTree<EmailDataTree>{

		EmailDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, 
				String address, byte locationType, String label, int accountId, long rawContactId) {
			super(TYPE_EMAIL, id, dataVersion, isPrimary, isSuperPrimary, address, locationType, label, accountId, rawContactId);
		}

		EmailDataTree(byte operation, long id){
			super(operation, TYPE_EMAIL, id);
		}

		@Override
		protected EmailDataTree copyEmpty(byte operation) {
			return new EmailDataTree(operation, id);
		}

		@Override
		public String toString() {
			return "Email [" + dataFieldsToString() + " address=" + address + " locationType=" + locationType + " label=" + 
			label + "]";
		}
	}

	/**
	 * IM row. type is a location code from imTypeToLocationType and protocol is a code from
	 * imProtocolToNativeProtocol. customProtocol is the DATA6 text, kept whatever the protocol
	 * code is.
	 */
	static class ImDataTree extends DataDataTree<ImDataTree> {
		String data;
		byte type;
		String customLabel;
		byte protocol;
		String customProtocol;

		/**
		 * Unlike the connection rows, accountId comes right after isSuperPrimary here and
		 * rawContactId comes last.
		 */
		ImDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				String data, byte type, String customLabel, byte protocol, 
				String customProtocol, long rawContactId) {
			super(TYPE_IM, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.data = data;
			this.type = type;
			this.customLabel = customLabel;
			this.protocol = protocol;
			this.customProtocol = customProtocol;
		}

		ImDataTree(byte operation, long id) {
			super(operation, TYPE_IM, id);
		}

		@Override
		protected ImDataTree copyEmpty(byte operation) {
			return new ImDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(ImDataTree im) {
			super.setContentFrom(im);
			this.data = im.data;
			this.type = im.type;
			this.customLabel = im.customLabel;
			this.protocol = im.protocol;
			this.customProtocol = im.customProtocol;
		}

		/**
		 * Two single bytes, type and protocol, are interleaved with three nullable strings.
		 * parseContent must match this exact order.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, data);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
			out.writeByte(protocol);
			writeStringMaybeNull(out, customProtocol);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.data = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
			this.protocol = in.readByte();
			this.customProtocol = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "Im [" + dataFieldsToString() + " data=" + data + " type=" + type + " customLabel=\"" + 
			customLabel + "\" protocol=" + protocol + " customProtocol=" + customProtocol + "]";
		}

	}
	/**
	 * Nickname row. type is a code from nicknameTypeToNativeType, and customLabel is the DATA3
	 * text.
	 */
	static class NicknameDataTree extends DataDataTree<NicknameDataTree> {
		String name;
		byte type;
		String customLabel;

		NicknameDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				String name, byte type, String customLabel, long rawContactId) {
			super(TYPE_NICKNAME, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.name = name;
			this.type = type;
			this.customLabel = customLabel;
		}

		NicknameDataTree(byte operation, long id) {
			super(operation, TYPE_NICKNAME, id);
		}

		@Override
		protected NicknameDataTree copyEmpty(byte operation) {
			return new NicknameDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(NicknameDataTree nickname) {
			super.setContentFrom(nickname);
			this.name = nickname.name;
			this.type = nickname.type;
			this.customLabel = nickname.customLabel;
		}

		/**
		 * The name, the type byte, then the label, mirrored by parseContent.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, name);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.name = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "Nickname [" + dataFieldsToString() + " name=" + name + " type=" + type + " customLabel=" + 
			customLabel + "]";
		}

	}
	/**
	 * Note row holding the DATA1 text. createData keeps the row even when that text is null or
	 * empty.
	 */
	static class NoteDataTree extends DataDataTree<NoteDataTree> {
		String note;

		NoteDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				String note, long rawContactId) {
			super(TYPE_NOTE, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.note = note;
		}

		NoteDataTree(byte operation, long id) {
			super(operation, TYPE_NOTE, id);
		}

		@Override
		protected NoteDataTree copyEmpty(byte operation) {
			return new NoteDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(NoteDataTree other) {
			super.setContentFrom(other);
			this.note = other.note;
		}

		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, note);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.note = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "Note [" +  dataFieldsToString() + " note=\"" + note + "\"]";
		}

	}
	/**
	 * Relation row. name is the related person's text from DATA1, and type is a code from
	 * relationTypeToNativeType.
	 */
	static class RelationDataTree extends DataDataTree<RelationDataTree> {
		String name;
		byte type;
		String customLabel;

		RelationDataTree(long id, int dataVersion,  boolean isPrimary, boolean isSuperPrimary, int accountId,
				String name, byte type, String customLabel, long rawContactId) {
			super(TYPE_RELATION, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.name = name;
			this.type = type;
			this.customLabel = customLabel;
		}

		RelationDataTree(byte operation, long id) {
			super(operation, TYPE_RELATION, id);
		}

		@Override
		protected RelationDataTree copyEmpty(byte operation) {
			return new RelationDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(RelationDataTree relation) {
			super.setContentFrom(relation);
			this.name = relation.name;
			this.type = relation.type;
			this.customLabel = relation.customLabel;
		}

		/**
		 * The name, the type byte, then the label after the shared fields, read back in the same
		 * order.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, name);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.name = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "Relation [" + dataFieldsToString() + " name=" + name + " type=" + type + " customLabel=" + 
			customLabel + "]";
		}

	}
	/**
	 * SIP row. type is a location code from sipTypeToNativeLocationType.
	 */
	static class SipAddressDataTree extends DataDataTree<SipAddressDataTree> {
		String sipAddress;
		byte type;
		String customLabel;

		SipAddressDataTree(long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId, 
				String sipAddress, byte type, String customLabel, long rawContactId) {
			super(TYPE_SIP_ADDRESS, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.sipAddress = sipAddress;
			this.type = type;
			this.customLabel = customLabel;
		}

		SipAddressDataTree(byte operation, long id) {
			super(operation, TYPE_SIP_ADDRESS, id);
		}

		@Override
		protected SipAddressDataTree copyEmpty(byte operation) {
			return new SipAddressDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(SipAddressDataTree sip) {
			super.setContentFrom(sip);
			this.sipAddress = sip.sipAddress;
			this.type = sip.type;
			this.customLabel = sip.customLabel;
		}

		/**
		 * The address, the type byte, then the label, mirrored by parseContent.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, sipAddress);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.sipAddress = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "SipAddress [" + dataFieldsToString() + " sipAddress=" + sipAddress + " type=" + type + " customLabel=" + 
			customLabel + "]";
		}

	}
	/**
	 * Website row. type is a code from websiteTypeToNativeType.
	 */
	static class WebsiteDataTree extends DataDataTree<WebsiteDataTree> {
		String url;
		byte type;
		String customLabel;

		/**
		 * The constructor's label argument is stored in customLabel.
		 */
		WebsiteDataTree(long id, int dataVersion,  boolean isPrimary, boolean isSuperPrimary, int accountId,
				String url, byte type, String label, long rawContactId) {
			super(TYPE_WEBSITE, id, dataVersion, isPrimary, isSuperPrimary, accountId, rawContactId);
			this.url = url;
			this.type = type;
			this.customLabel = label;
		}

		WebsiteDataTree(byte operation, long id) {
			super(operation, TYPE_WEBSITE, id);
		}

		@Override
		protected WebsiteDataTree copyEmpty(byte operation) {
			return new WebsiteDataTree(operation, id);
		}

		@Override
		protected void setContentFrom(WebsiteDataTree website) {
			super.setContentFrom(website);
			this.url = website.url;
			this.type = website.type;
			this.customLabel = website.customLabel;
		}

		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			super.writeContent(out);
			writeStringMaybeNull(out, url);
			out.writeByte(type);
			writeStringMaybeNull(out, customLabel);
		}

		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			super.parseContent(in);
			this.url = readStringMaybeNull(in);
			this.type = in.readByte();
			this.customLabel = readStringMaybeNull(in);
		}

		@Override
		public String toString() {
			return "Website [" + dataFieldsToString() + " url=" + url + " type=" + type + " customLabel=" + 
			customLabel + "]";
		}

	}
	/**
	 * Base for every data row node. It holds the fields common to all data rows and writes them
	 * ahead of each subclass's own fields. The static createData turns the cursor's current row
	 * into the matching subclass.
	 */
	abstract static class DataDataTree<T extends DataDataTree<T>> extends PrimitiveDataTree<T> {
		protected int dataVersion;
		protected boolean isPrimary;
		protected boolean isSuperPrimary;
		protected int accountId;
		protected long rawContactId;

		/**
		 * Used by the createChild and copyEmpty paths. The shared fields stay at their defaults
		 * until parseContent or setContentFrom sets them.
		 */
		DataDataTree(byte operation, byte type, long id) {
			super(operation, type, id);
		}

		/**
		 * Cursor-path constructor. It always uses operation 1, the same code the contact and
		 * collection use when loading.
		 */
		DataDataTree(byte type, long id, int dataVersion, boolean isPrimary, boolean isSuperPrimary, int accountId,
				long rawContactId){
			this((byte) 1, type, id);
			this.dataVersion = dataVersion;
			this.isPrimary = isPrimary;
			this.isSuperPrimary = isSuperPrimary;
			this.accountId = accountId;
			this.rawContactId = rawContactId;
		}

		/**
		 * Only dataVersion is compared, and no subclass overrides this, so two rows with the same
		 * version count as equal even if other fields differ. Detecting a change in any data row
		 * depends on its dataVersion changing.
		 */
		@Override
		public boolean contentEquals(T data) {
			return dataVersion == data.dataVersion;
		}

		/**
		 * Common prefix of 18 bytes: a 4-byte version, two boolean bytes, a 4-byte account id and
		 * an 8-byte raw contact id. Each subclass calls this first and appends its own fields.
		 */
		@Override
		public void writeContent(DataOutputStream out) throws IOException {
			out.writeInt(dataVersion);
			out.writeBoolean(isPrimary);
			out.writeBoolean(isSuperPrimary);
			out.writeInt(accountId);
			out.writeLong(rawContactId);
		}

		/**
		 * Reads the 18-byte prefix. Each subclass calls this before reading its own fields,
		 * matching the order of writeContent.
		 */
		@Override
		protected void parseContent(DataInputStream in) throws IOException {
			this.dataVersion = in.readInt();
			this.isPrimary = in.readBoolean();
			this.isSuperPrimary = in.readBoolean();
			this.accountId = in.readInt();
			this.rawContactId = in.readLong();
		}

		/**
		 * Each subclass calls this first and then copies its own fields.
		 */
		@Override
		protected void setContentFrom(T data) {
			this.dataVersion = data.dataVersion;
			this.isPrimary = data.isPrimary;
			this.isSuperPrimary = data.isSuperPrimary;
			this.accountId = data.accountId;
			this.rawContactId = data.rawContactId;
		}

		/**
		 * Turns the cursor's current row into one data node, or returns null to have the caller
		 * skip the row. It never moves the cursor. The common columns are read first, and the
		 * account is resolved before the mime type is examined, so a row from an unknown account
		 * is dropped whatever its kind.
		 */
		@SuppressWarnings("unchecked")
		static DataDataTree createData(ContactsConfig config, Cursor cursor){
			DataDataTree retVal = null;
			long id = cursor.getLong(config.indexDataId);
			int dataVersion = cursor.getInt(config.indexDataVersion);
			boolean isPrimary = cursor.getInt(config.indexIsPrimary) != 0;
			boolean isSuperPrimary = cursor.getInt(config.indexIsSuperPrimary) != 0;
			String mimetype = cursor.getString(config.indexDataMimetype);
			
			String accountName = cursor.getString(config.indexAccountName);
			String accountType = cursor.getString(config.indexAccountType);
			// The data set column is optional. Without it, null goes to the account lookup.
			String dataSet = null;
			if (config.indexDataSet >= 0) 
				dataSet = cursor.getString(config.indexDataSet);
			
			// An account id of -1 rejects the row before its type columns are read.
			int accountId = Accounts.getAccountId(accountName, accountType, dataSet, null, true);
			if (accountId == -1) {
				return null;
			}
			long rawContactId = cursor.getLong(config.indexDataRawContactId);

			// The display name is logged only when the config has that column.
			customDataLogger.d("createData contact: " + (config.indexDisplayName != -1 ? cursor.getString(config.indexDisplayName) : null)+ "acc Name: " + accountName);

			// A result of 0 means the mime type is not built in. Only then is a registered
			// CustomDataKind consulted; otherwise the switch below builds the matching node.
			byte dataType = mimeTypeToNativeDataType(mimetype);
			if (dataType == 0) {
				CustomDataKind cdk = Accounts.getCustomDataKind(mimetype);
				if ( cdk != null ) {                
					customDataLogger.d("customDataKind with mime = " + mimetype + " found in contact");
					int iconRes = 0;    
					// These start as non-null strings, so a kind without an icon, summary or
					// detailed tag still yields non-null values, and iconRes stays 0.
					String icon = new String();
					String summaryColumnStr = new String();
					String detailedColumnStr = new String();
					if ( cdk.getIcon() != null ) {
						icon = cdk.getIcon();
						// A leading @ is stripped before parsing, so "@123" and "123" both give
						// iconRes 123. A value that is not a decimal int makes parseInt throw
						// NumberFormatException, which leaves createData and the contact's
						// construction.
						if (icon.startsWith("@")) {
							icon = icon.substring(1);						
						}
						iconRes = Integer.parseInt(icon);
					}

					if ( cdk.getSummaryColumnTag() != null ) {                    
						// The kind's column tag is looked up in config.columnsToIndex, and the
						// index found there is read as a string from the current row.
						int summaryColumnId = config.columnsToIndex.get(cdk.getSummaryColumnTag());
						summaryColumnStr = cursor.getString(summaryColumnId);
					}
					if ( cdk.getDetailedColumnTag() !=null ) {                      
						int detailedColumnId = config.columnsToIndex.get(cdk.getDetailedColumnTag());
						detailedColumnStr = cursor.getString(detailedColumnId);
					}
					
					customDataLogger.d("customData in contact: icon = " + icon + " summaryColumnStr = " + summaryColumnStr +
							" detailedColumnStr = " + detailedColumnStr + "packageName = " + cdk.getPackageName());

					retVal = new CustomKindDataTree(id, mimetype, dataVersion, isPrimary, isSuperPrimary, summaryColumnStr,
							detailedColumnStr, iconRes, cdk.getPackageName(), accountId, rawContactId);

				} else {
					// A mime type that is neither built in nor registered as a custom kind yields
					// null, so the row is skipped.
					retVal = null;
				}

			} else switch(dataType){
			case TYPE_PHONE:
				// The number is DATA1. A null or empty number drops the row.
				String number = cursor.getString(config.indexData1);
				if (TextUtils.isEmpty(number))
				{
					return null;
				}
				
				// Skip placeholder "null" numbers coming from VKontakte accounts
				if ("null".equals(number))
				{
					// Every account listed by the account type manager is scanned for a matching
					// name and type. The row is dropped only if that account's type has the
					// resource package tested below; a "null" number from any other account is
					// kept as an ordinary number.
					for (AccountWithDataSet account : AccountTypeManager.getInstance(null).getAccounts(false))
					{
	                    if (TextUtils.equals(accountName, account.name) &&
	                        TextUtils.equals(accountType, account.type))
	                    {
	                    	String  resourcePackageName = AccountTypeManager.getInstance(null).
	                    		getAccountType(account.getAccountTypeWithDataSet()).resourcePackageName;
	                    	if("com.vkontakte.android".equals(resourcePackageName))
	                        {
	                        	customDataLogger.d("filtered 'null' phone in 'VKontakte' account");
	                        	return null;
	                        }
	                    }
	                }
				}
				
				// The type int is DATA2, converted with phoneTypeToNativeLocationType, and the
				// label is DATA3. The locationType and label variables declared in this case are
				// reused by later cases, since all cases share one switch block.
				byte locationType = phoneTypeToNativeLocationType( cursor.getInt(config.indexData2) );
				String label = cursor.getString(config.indexData3);
				retVal = new PhoneDataTree(id, dataVersion, isPrimary, isSuperPrimary, number, locationType, label, accountId, rawContactId);
				break;
			case TYPE_EMAIL:
				// Same layout as a phone row: DATA1 address, DATA2 type, DATA3 label. An empty
				// address drops the row.
				String email = cursor.getString(config.indexData1);
				if (TextUtils.isEmpty(email)) return null;
				locationType= emailTypeToNativeLocationType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new EmailDataTree(id, dataVersion, isPrimary, isSuperPrimary, email, locationType, label, accountId, rawContactId);
				break;
			case TYPE_STRUCTURED_NAME:
				// Columns are DATA1 display, DATA2 first, DATA3 last, DATA4 prefix, DATA5 middle
				// and DATA6 suffix. Middle is read before prefix to follow the constructor's
				// argument order.
				String displayName = cursor.getString(config.indexData1);
				String firstName = cursor.getString(config.indexData2);
				String lastName = cursor.getString(config.indexData3);
				String middleName = cursor.getString(config.indexData5);
				String prefix = cursor.getString(config.indexData4);
				String suffix = cursor.getString(config.indexData6);
				retVal = new StructuredNameDataTree(id, dataVersion, isPrimary, isSuperPrimary, displayName, firstName, lastName, middleName, prefix, suffix, accountId, rawContactId);
				break;
			case TYPE_EVENT:
				// An event without a date string is dropped. The date is otherwise kept exactly as
				// stored.
				String eventDate = cursor.getString(config.indexData1);
				if (TextUtils.isEmpty(eventDate)) return null;
				byte eventType = eventTypeToNativeEventType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new EventDataTree(id, dataVersion, isPrimary, isSuperPrimary, eventDate, eventType, label, accountId, rawContactId);
				break;
			case TYPE_ORGANIZATION:
				// DATA1 company, DATA2 type, DATA3 label, then DATA4 through DATA9 for title,
				// department, job description, symbol, phonetic name and office location.
				String company = cursor.getString(config.indexData1);
				byte orgType = organizationTypeToNativeLocationType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				String title = cursor.getString(config.indexData4);
				String department = cursor.getString(config.indexData5);
				String jobDescription = cursor.getString(config.indexData6);
				String symbol = cursor.getString(config.indexData7);
				String phoneticName = cursor.getString(config.indexData8);
				String officeLocation = cursor.getString(config.indexData9);
				retVal = new OrganizationDataTree(id, dataVersion, isPrimary, isSuperPrimary, company, orgType, label, title, 
						department, jobDescription, symbol, phoneticName, 
						officeLocation, accountId, rawContactId);
				break;
			case TYPE_PHOTO:
				// fullSizeId stays 0 below API level 14. From 14 on it is read from DATA14.
				long fullSizeId = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fullSizeId = cursor.getLong(config.indexData14);
				}

				retVal = new PhotoDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, fullSizeId, rawContactId);
				break;
			case TYPE_STRUCTURED_POSTAL:
				// DATA1 formatted address, DATA2 type, DATA3 label, then DATA4 through DATA10 for
				// street, PO box, neighborhood, city, region, postcode and country.
				String formattedAddress = cursor.getString(config.indexData1);
				byte postalType = postalTypeToNativeLocationType(cursor.getInt(config.indexData2));
				label = cursor.getString(config.indexData3);
				String street = cursor.getString(config.indexData4);
				String pobox = cursor.getString(config.indexData5);
				String neighborhood = cursor.getString(config.indexData6);
				String city = cursor.getString(config.indexData7);
				String region = cursor.getString(config.indexData8);
				String postcode = cursor.getString(config.indexData9);
				String country = cursor.getString(config.indexData10);
				retVal = new StructuredPostalDataTree(id, dataVersion, isPrimary, isSuperPrimary, formattedAddress, postalType, 
						label, street, pobox, neighborhood, city, region, postcode, country, accountId, rawContactId);
				break;
			case TYPE_GROUP_MEMBERSHIP:
				// The group id is DATA1 read as a long. No row is dropped for a missing value.
				long groupId = cursor.getLong(config.indexData1);
				retVal = new GroupMembershipDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, groupId, rawContactId);
				break;
			case TYPE_IM:
				// DATA1 handle, DATA2 type, DATA3 label, DATA5 protocol and DATA6 custom protocol;
				// DATA4 is not read.
				String im = cursor.getString(config.indexData1);
				byte imType = imTypeToLocationType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				byte protocol = imProtocolToNativeProtocol( cursor.getInt(config.indexData5) );
				String customProtocol = cursor.getString(config.indexData6);
				retVal = new ImDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, im, imType, label,
						protocol, customProtocol, rawContactId);
				break;
			case TYPE_NICKNAME:
				// DATA1 name, DATA2 type converted by nicknameTypeToNativeType, DATA3 label.
				String nickname = cursor.getString(config.indexData1);
				byte nicknameType = nicknameTypeToNativeType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new NicknameDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, nickname, nicknameType, label, rawContactId);
				break;
			case TYPE_NOTE:
				// Unlike phone, email and event rows, a note is kept even when DATA1 is null or
				// empty.
				String note = cursor.getString(config.indexData1);
				retVal = new NoteDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, note, rawContactId);
				break;
			case TYPE_RELATION:
				// DATA1 is the related name and DATA2 the type, which falls back to
				// RELATION_RELATIVE when unknown; DATA3 is the label.
				String relation = cursor.getString(config.indexData1);
				byte relationType = relationTypeToNativeType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new RelationDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, relation, relationType, label, rawContactId);
				break;
			case TYPE_SIP_ADDRESS:
				// DATA1 address, DATA2 type via sipTypeToNativeLocationType, DATA3 label.
				String sipAddress = cursor.getString(config.indexData1);
				byte sipType = sipTypeToNativeLocationType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new SipAddressDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, sipAddress, sipType, label, rawContactId);
				break;
			case TYPE_WEBSITE:
				// DATA1 URL, DATA2 type via websiteTypeToNativeType, DATA3 label.
				String url = cursor.getString(config.indexData1);
				byte webType = websiteTypeToNativeType( cursor.getInt(config.indexData2) );
				label = cursor.getString(config.indexData3);
				retVal = new WebsiteDataTree(id, dataVersion, isPrimary, isSuperPrimary, accountId, url, webType, label, rawContactId);
				break;
			// Reached only if mimeTypeToNativeDataType returns a non-zero tag that no case above
			// handles. The exception then stops the whole contact's construction.
			default: 
				throw new IllegalArgumentException("Unsupported data type: " + dataType);
			}
			return retVal;			
		}

		/**
		 * Shared prefix for every data subclass's toString: id, version, raw contact id, account
		 * id and the two primary flags.
		 */
		protected String dataFieldsToString(){
			StringBuilder sb = new StringBuilder();
			sb.append("id=").append(id);
			sb.append(" dataVersion=").append(dataVersion);
			sb.append(" rawContactId=").append(rawContactId);
			sb.append(" accountId=").append(accountId);
			sb.append(" isPrimary=").append(isPrimary);
			sb.append(" isSuperPrimary=").append(isSuperPrimary);
			return sb.toString();
		}
	}
}
