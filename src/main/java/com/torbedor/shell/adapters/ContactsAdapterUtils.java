/*
 * Static helpers that read contact photos and contact data from the Android contacts provider, and
 * that launch activities for acting on a contact: viewing its card, sharing it as a vCard, sending
 * email, showing a postal address on a map and opening instant messaging. Photo loading splits on
 * the pic type: type 2 streams the full-resolution display photo through loadDisplayPhoto, and any
 * other value queries the thumbnail blob through loadContactThumbnailPhoto. getContactPhoto can
 * then scale the decoded bitmap down. Lookup helpers turn a phone number into a contact id and
 * list a contact's distinct phone numbers. Every launch helper adds FLAG_ACTIVITY_NEW_TASK, so a
 * non-activity Context can start the target.
 */
package com.torbedor.shell.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.torbedor.shell.adapters.contacts.StructuredPostalUtils;
import com.torbedor.util.ShellProfiler;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.programlist.ProgramList;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

/**
 * Holds only static members and has a private constructor, so callers use the methods directly and
 * never create an instance.
 */
public final class ContactsAdapterUtils {

    /**
     * Shared by all methods except queryPhoneNumbers, which logs through the logger its caller
     * passes in.
     */
    private static Logger logger = Loggers.getLogger(ContactsAdapterUtils.class);

    /**
     * Column indices into the one-column projections below, so both are 0.
     */
    private static final int INDEX_CONTACT_PHOTO_ID = 0;
    private static final int INDEX_PHOTO_DATA = 0;

    /** Projection used to find the contact's photo id */
    private static final String[] CONTACT_PHOTO_ID_PROJECTION = {Contacts.PHOTO_ID};
    /** Projection used to load the photo for a contact */
    private static final String[] PHOTO_DATA_PROJECTION = {Photo.PHOTO};

    /**
     * Loads a photo by photo row id rather than by contact id and returns null when no bytes are
     * found or they cannot be decoded. The profiler label chosen from the type here must match the
     * one closed in the finally block, or the duration is never ended.
     */
    public static Bitmap getContactPhoto(long photoId, int contactPicType, int maxWidth, int maxHeight, ContentResolver contentResolver) {
        // contactPicType 2 requests the HD display photo, 1 the thumbnail
        ShellProfiler.ProfilerBeginDuration(contactPicType == 2 ? "getContactPhotoHD" : "getContactPhoto");
        try {
            logger.d("getContactPhoto >>> photoId=" + photoId + " type=" + (contactPicType == 1 ? "THUMB" : "FULL_SIZE") + " maxWidth=" + maxWidth + " maxHeight=" + maxHeight);
            Bitmap decodedBitmap = null;
            byte[] photoData = null;

            if (contactPicType == 2) {
                Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);
                photoData = loadDisplayPhoto(photoUri, contentResolver);
            } else {
                // This will load contact thumbnail
                Uri photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photoId);
                photoData = loadContactThumbnailPhoto(photoUri, contentResolver);
            }
            if (photoData != null) {
                decodedBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);

                // A bound of 0 means no limit, so scaling is skipped only when both bounds are 0.
                // If just one is 0, it copies the other and the box becomes square: maxWidth 96
                // and maxHeight 0 fit the photo into 96x96.
                if (decodedBitmap != null && (maxWidth != 0 || maxHeight != 0)) {
                    // Make sure at least one of them is non-zero
                    if (maxHeight == 0) {
                        maxHeight = maxWidth;
                    }
                    if (maxWidth == 0) {
                        maxWidth = maxHeight;
                    }
    
                    int oldWidth = decodedBitmap.getWidth();
                    int oldHeight = decodedBitmap.getHeight();

                    // Photos already inside the box are returned unchanged, so this only shrinks
                    // and never enlarges.
                    if (oldWidth > maxWidth || oldHeight > maxHeight) {
                        int newWidth;
                        int newHeight;
                        // Compares aspect ratios by cross-multiplying instead of dividing. A
                        // 200x400 photo in a 100x100 box gives 100*400 > 200*100, so height is
                        // bound: newHeight 100 and newWidth 200*100/400 = 50. A 400x200 photo
                        // fails the test and gets newWidth 100 and newHeight 50. The division
                        // truncates.
                        if (maxWidth * oldHeight > oldWidth * maxHeight) {
                            newHeight = maxHeight;
                            newWidth = (oldWidth * newHeight) / oldHeight; 
                        } else {
                            newWidth = maxWidth;
                            newHeight = (oldHeight * newWidth) / oldWidth; 
                        }

                        // The filter flag true smooths the downscale, and the scaled copy replaces
                        // the local reference.
                        decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, newWidth, newHeight, true);
                    }
                }
            } else {
                logger.w("Failed to load photo for photoId=" + photoId);
            }
            logger.d("getContactPic <<<");
            return decodedBitmap;
        } finally {
            ShellProfiler.ProfilerEndDuration(contactPicType == 2 ? "getContactPhotoHD" : "getContactPhoto");
        }
    }

    /**
     * Loads the photo for contact with contactId as Bitmap.
     *
     * @param contactId Contact id
     * @return Bitmap with the photo, or null if it could not be loaded
     */
    public static Bitmap getContactPic(long contactId, int contactPicType, ContentResolver contentResolver) {
        ShellProfiler.ProfilerBeginDuration(contactPicType == 2 ? "getContactPicHD" : "getContactPic");
        try {
            logger.d("getContactPic >>> contactId=" + contactId);
    
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            byte[] photoData = null;
    
            if (contactPicType == 2) {
                Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
                photoData = loadDisplayPhoto(photoUri, contentResolver);
            } else {
                // This will load contact thumbnail
                Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
                photoData = loadContactThumbnailPhoto(photoUri, contentResolver);
            }
    
            Bitmap decodedBitmap = null;
            if (photoData != null) {
                decodedBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
            } else {
                logger.w("Failed to load photo for contactId=" + contactId);
            }
            logger.d("getContactPic <<<");
            return decodedBitmap;
        } finally {
            ShellProfiler.ProfilerEndDuration(contactPicType == 2 ? "getContactPicHD" : "getContactPic");
        }
    }

    /**
     * Views the contact through a lookup URI built from both the id and the lookup key. Unlike the
     * other launchers, startActivity is not wrapped here, so a missing handler throws to the
     * caller.
     */
    public static void openContactCard(long id, String lookupKey, Context context) {
        logger.d("openContactCard");
        Uri contactLookupUri = Contacts.getLookupUri(id, lookupKey);

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(contactLookupUri);
        openIntent.putExtra("id", id);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openIntent);
    }

    /**
     * Shares the contact as a vCard stream addressed by its lookup key, through a chooser titled
     * dialogTitle. The new-task flag goes on the chooser because the chooser is the intent that is
     * started. Launch failures are logged and not rethrown.
     */
    public static void shareContact(String lookupKey, Context context, String dialogTitle) {
        logger.d("shareContact >>> contactLookupKey=" + lookupKey);

        Uri shareUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(Contacts.CONTENT_VCARD_TYPE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        Intent updatedIntent = Intent.createChooser(shareIntent, dialogTitle);
        updatedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(updatedIntent);
        } catch (Throwable e) {
            logger.e("shareContact: " + e);
        }
        logger.d("shareContact <<<");
    }

    /**
     * Uri.fromParts takes the address as the scheme-specific part and encodes it, so characters in
     * the address do not break the mailto URI.
     */
    public static void sendEmail(String emailAddress, Context context) {
        logger.d("sendEmail >>> emailAddress=" + emailAddress);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(sendIntent);
        } catch (Throwable e) {
            logger.e("sendEmail: " + e, e);
        }
        logger.d("sendEmail <<<");
    }

    /**
     * Builds the map view intent, then makes it explicit when ProgramList has an intent registered
     * under "maps". Launch failures are logged only at debug level.
     */
    public static void openPostalAddress(String postalAddress, Context context) {
        logger.d("openPostalAddress >>> postalAddress=" + postalAddress);

        Intent mapIntent = StructuredPostalUtils.getViewPostalAddressIntent(postalAddress, context);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ProgramList programList = ProgramList.getInstance(context);
        
        Intent mapsIntent = programList.getIntent("maps");
        // Only the component is copied from the registered intent; the action and data still come
        // from the address intent.
        if (mapsIntent != null) {
            // Route the address to the configured maps application
            mapIntent.setComponent(mapsIntent.getComponent());
        }
        
        try {
            context.startActivity(mapIntent);
        } catch (Throwable e) {
            logger.d("openPostalAddress: " + e, e);
        }
        logger.d("openPostalAddress <<<");
    }

    public static void openIm(String imId, int imProtocol, String customProtocol, Context context) {
        logger.d("openIm >>> id=" + imId + " protocol=" + imProtocol + " customProtocol=" + customProtocol);
        if (imProtocol == Im.PROTOCOL_GOOGLE_TALK) {
            Intent openIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("xmpp:" + imId + "?message"));
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            logger.d("openIm: starting GTalk: " + openIntent);

            try {
                context.startActivity(openIntent);
            } catch (Throwable e) {
                logger.e("openIm: " + e, e);
            }
        } else {
            String provider;
            if (imProtocol == Im.PROTOCOL_CUSTOM) {
                provider = customProtocol;
            } else {
                provider = lookupProviderNameFromId(imProtocol);
            }

            if (!TextUtils.isEmpty(provider)) {
                // found a protocol we can use
                String encodedProviderName = provider.toLowerCase();
                Uri imUri = new Uri.Builder().scheme(SCHEME_IMTO).authority(encodedProviderName).appendPath(imId).build();

                Intent startImIntent = new Intent(Intent.ACTION_SENDTO, imUri);
                startImIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                logger.d("openIm: trying to start generic IM intent: " + startImIntent);

                try {
                    context.startActivity(startImIntent);
                } catch (Throwable e) {
                    logger.e("openIm: failed to start generic IM intent :(");

                    // Skype is the only protocol with a fallback: when no app handles the imto
                    // intent, it retries with a skype: URI. Other protocols just log the failure.
                    if (imProtocol == Im.PROTOCOL_SKYPE) {
                        logger.d("opemIm: trying to open Skype...");
                        openSkype(imId, context);
                    }
                }
            } else {
                logger.d("openIm: unsupported protocol");
            }
        }
        logger.d("openIm <<<");
    }

    /**
     * Reached only from openIm's failure path. This is the last attempt, so a failure here is
     * logged and swallowed.
     */
    private static void openSkype(String skypeId, Context context) {
        logger.d("openSkype >>> skypeId=" + skypeId);
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse("skype:" + skypeId));
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(openIntent);
        } catch (Throwable e) {
            logger.e("openSkype: " + e, e);
        }
        logger.d("openSkype <<<");
    }

    /**
     * Maps a numeric IM protocol to the provider name used as the imto authority.
     *
     * @param protocol IM protocol id
     * @return The provider name, or null if the protocol is not supported
     */
    public static String lookupProviderNameFromId(int protocol) {
        final String protocolString;
        switch (protocol) {
        case Im.PROTOCOL_AIM:
            protocolString = ProviderNames.AIM;
            break;
        case Im.PROTOCOL_GOOGLE_TALK:
            protocolString = ProviderNames.GTALK;
            break;
        case Im.PROTOCOL_ICQ:
            protocolString = ProviderNames.ICQ;
            break;
        case Im.PROTOCOL_JABBER:
            protocolString = ProviderNames.JABBER;
            break;
        case Im.PROTOCOL_MSN:
            protocolString = ProviderNames.MSN;
            break;
        case Im.PROTOCOL_QQ:
            protocolString = ProviderNames.QQ;
            break;
        case Im.PROTOCOL_SKYPE:
            protocolString = ProviderNames.SKYPE;
            break;
        case Im.PROTOCOL_YAHOO:
            protocolString = ProviderNames.YAHOO;
            break;
        default:
            protocolString = null;
            break;
        }

        return protocolString;
    }

    /**
     * Load the contact photo from full-resolution display photo URI.
     * Null will be returned if the photo cannot be opened or read completely.
     * 
     * @param photoUri Direct URI for the full-resolution photo.
     * @param contentResolver contentResolver to query the stream
     * @return Byte array with data if can be loaded, null otherwise
     */
    public static byte[] loadDisplayPhoto(Uri photoUri, ContentResolver contentResolver) {
        FileInputStream fis = null;
        try {
            AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(photoUri, "r");
            fis = fd.createInputStream();
            FileChannel fc = fis.getChannel();
    
            long size = fc.size();
            logger.d("loadDisplayPhoto: reading file size: " + size + " bytes...");

            ByteArrayOutputStream baos = new ByteArrayOutputStream((int)size);
            WritableByteChannel outChannel = Channels.newChannel(baos);
    
            // transferTo can copy fewer bytes than requested, so a short count is treated as a
            // failed read and not returned as a truncated image.
            long transferred = fc.transferTo(0, size, outChannel);
            if (transferred != size) {
                logger.w("loadDisplayPhoto <<< read wrong length: " + transferred + " bytes");
                return null;
            }
            logger.d("loadDisplayPhoto <<< read photo " + baos.size() + " bytes");
            return baos.toByteArray();
        } catch (Throwable e) {
            logger.w("loadDisplayPhoto <<< " + e, e);
            return null;
        } finally {
            // Close errors are ignored so that they cannot replace the value already chosen in the
            // try or catch block.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Load the contact photo from thumbnail photo URI. Null will be returned if no photo is present
     * or the query fails.
     *
     * @param photoUri
     *            Thumbnail photo URI
     * @param contentResolver
     *            contentResolver to query the photo data
     * @return Byte array with data if can be loaded, null otherwise
     */
    public static byte[] loadContactThumbnailPhoto(Uri photoUri, ContentResolver contentResolver) {
        Cursor c = null;
        byte[] photoData = null;
        try {
            c = contentResolver.query(photoUri, PHOTO_DATA_PROJECTION, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            photoData = c.getBlob(INDEX_PHOTO_DATA);
        } catch (Throwable e) {
            logger.w("loadContactThumbnailPhoto: " + e, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return photoData;
    }

    /**
     * Lookups contact id using phone number specified.
     * 
     * @param contentResolver Content Resolver to be used
     * @param number Phone number
     * 
     * @return Contact id found, or 0 if not found
     */
    public static long lookupContactId(ContentResolver contentResolver, String number) {
        // Trying to check if we have this number in local DB
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Stays 0 unless both the phone lookup and the lookup-key resolution succeed, so 0 means
        // not found.
        long contactId = 0;
        Cursor cursor = null;
        try {
            
            cursor = contentResolver.query(contactUri, CONTACT_PHONE_LOOKUP_PROJECTION, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                String lookup = cursor.getString(INDEX_CONTACT_LOOKUP_KEY);
                // Closed and nulled before the second provider call, so only one cursor is open at
                // a time and the finally block skips it.
                cursor.close();
                cursor = null;
                
                // The lookup URI is built with the still-zero id, and Contacts.lookupContact
                // resolves it to the contact's current URI, whose last segment parseId returns as
                // the id.
                Uri lookupUri = Contacts.getLookupUri(contactId, lookup);
                Uri contactIdUri = Contacts.lookupContact(contentResolver, lookupUri);
                if (contactIdUri == null) {
                    return contactId;
                }
                contactId = ContentUris.parseId(contactIdUri);
            }
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactId;
    }

    /** Projection used to find lookup_id for a contact based on phone number */
    private static final String[] CONTACT_PHONE_LOOKUP_PROJECTION = new String[] {
        Contacts.LOOKUP_KEY,
    };
    /**
     * Position of LOOKUP_KEY in CONTACT_PHONE_LOOKUP_PROJECTION.
     */
    private static final int INDEX_CONTACT_LOOKUP_KEY = 0;

    /**
     * URI scheme for the generic IM intent built in openIm.
     */
    private static final String SCHEME_IMTO = "imto";

    private static final String[] PROJECTION_PHONE_NUMBER = new String[] { Phone.NUMBER };

    /**
     * Limits Data rows to one contact and to the phone MIME type. The contact id is bound through
     * the ? argument, and the fixed MIME type is quoted inline.
     */
    private static final String SELECTION_PHONES_BY_CONTACT_ID =
        Phone.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + '\'';

    /**
     * Shortcut to query phone numbers by contact id
     * 
     * @param contentResolver Content Resolver to be used
     * @param id Contact id to be used
     * @param logger Logger for diagnostic messages
     * @return List of phone numbers strings as found in the database
     */
    static ArrayList<String> queryPhoneNumbers(ContentResolver contentResolver, int id, Logger logger) throws Exception {
        // Uptime gives the elapsed milliseconds printed in the exit and error logs.
        long began = SystemClock.uptimeMillis();
        logd(logger, "queryPhoneNumbers: contactId=" + id + " >>>");

        ArrayList<String> result = new ArrayList<String>();
        int resultSize = 0;
    
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                Data.CONTENT_URI,
                ContactsAdapterUtils.PROJECTION_PHONE_NUMBER,
                SELECTION_PHONES_BY_CONTACT_ID,
                new String[] { Integer.toString(id) },
                null);
            if (cursor != null && cursor.moveToFirst()) {
                // Loops until the cursor passes the last row; moveToNext at the end of each pass
                // is what moves it forward.
                while (!cursor.isAfterLast()) {
                    String number = cursor.getString(0);
    
                    boolean add = true;
                    // PhoneNumberUtils.compare ignores formatting, so "(555) 123-4567" and
                    // "555-123-4567" count as one number. Each new number is checked against every
                    // kept one, so the cost grows with the square of the count.
                    for (int i = 0; i < resultSize; i++) {
                        String s = result.get(i);
                        if (PhoneNumberUtils.compare(number, s)) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        result.add(number);
                        resultSize++;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            logd(logger, "queryPhoneNumbers: error: " + e + " <<< " + (SystemClock.uptimeMillis() - began) + "ms");
            throw e;
        } finally {
            try {
                // Close failures are swallowed so that they never hide the exception rethrown from
                // the catch block.
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }

        logd(logger, "queryPhoneNumbers: got " + result.size() + " numbers <<< " + (SystemClock.uptimeMillis() - began) + "ms");
        return result;
    }

    /**
     * Prefixes the thread id and name so that queries running on different threads can be told
     * apart in the log.
     */
    private static void logd(Logger logger, String message) {
        Thread thread = Thread.currentThread();
        logger.d("[Thread id=" + thread.getId() + " name=" + thread.getName() + ";] " + message);
    }

    private ContactsAdapterUtils() {
    }

    /**
     * The names use mixed case, but openIm lower-cases them before putting them in the imto
     * authority.
     */
    private interface ProviderNames {
        String GTALK = "GTalk";
        String JABBER = "JABBER";
        String XMPP = "XMPP";

        String YAHOO = "Yahoo";
        String SKYPE = "SKYPE";
        String QQ = "QQ";
        String ICQ = "ICQ";
        String AIM = "AIM";
        String MSN = "MSN";
    }
}
