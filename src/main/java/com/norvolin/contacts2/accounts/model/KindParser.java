/*
 * Finds the sync adapter services of a package and opens the contacts structure XML each one
 * declares as meta-data. Every ContactsDataKind element with a mimeType becomes a CustomDataKind
 * registered with Accounts. The summary and detail columns go through shownColumn, so a column
 * outside the fixed list arrives as null rather than as a column the contacts query never reads. A
 * failure in one service's XML is logged and the remaining services are still read. Each parser is
 * closed whether or not reading succeeds.
 */
package com.norvolin.contacts2.accounts.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import com.norvolin.contacts2.Accounts;
import com.norvolin.contacts2.CustomDataKind;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the data kinds a sync adapter declares in its contacts structure (the
 * android.provider.CONTACTS_STRUCTURE meta-data of its sync adapter service) and registers them
 * with Accounts as custom data kinds.
 */
public class KindParser {
    private static final Logger logger = Loggers.getLogger(KindParser.class);
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String METADATA_CONTACTS_STRUCTURE = "android.provider.CONTACTS_STRUCTURE";
    private static final String TAG_CONTACTS_DATA_KIND = "ContactsDataKind";
    /** The columns a custom kind may show; the contacts query reads just these. */
    private static final List<String> SHOWN_COLUMNS = Arrays.asList(
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data14");

    /**
     * An event type; a birthday may leave out its year.
     */
    public static class EventEditType extends EditType {
        private final boolean yearOptional;

        public EventEditType(int rawValue, int labelRes, boolean yearOptional) {
            super(rawValue, labelRes);
            this.yearOptional = yearOptional;
        }

        public boolean isYearOptional() {
            return yearOptional;
        }
    }

    static void addCustomDataKinds(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent("android.content.SyncAdapter").setPackage(packageName);
        // GET_META_DATA is needed so that the service's meta-data bundle is filled and
        // loadXmlMetaData below can find the structure resource.
        final List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services == null)
            return;
        for (ResolveInfo info : services) {
            XmlResourceParser parser = null;
            try {
                // Null when the service declares no contacts structure; such a service is skipped.
                parser = info.serviceInfo.loadXmlMetaData(pm, METADATA_CONTACTS_STRUCTURE);
                if (parser == null)
                    continue;
                // Walks every event of the document; end tags, text and elements other than
                // ContactsDataKind are passed over.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && TAG_CONTACTS_DATA_KIND.equals(parser.getName())) {
                        String mimeType = parser.getAttributeValue(ANDROID_NS, "mimeType");
                        // A kind without a mimeType is skipped; continue still runs parser.next()
                        // in the loop header, so parsing moves on to the next event.
                        if (mimeType == null)
                            continue;
                        Accounts.addCustomDataKind(new CustomDataKind(mimeType, packageName,
                                parser.getAttributeValue(ANDROID_NS, "icon"),
                                shownColumn(parser.getAttributeValue(ANDROID_NS, "summaryColumn")),
                                shownColumn(parser.getAttributeValue(ANDROID_NS, "detailColumn"))));
                    }
                }
            } catch (Exception e) {
                // Any exception, such as malformed XML or a missing resource, ends reading of this
                // service only; kinds already registered from it stay registered.
                logger.w("addCustomDataKinds: " + packageName + ": " + e, e);
            } finally {
                if (parser != null)
                    parser.close();
            }
        }
    }

    /**
     * Example: "data1" is returned as is, while "data15" or a null attribute yields null, because
     * contains accepts only the listed names.
     */
    private static String shownColumn(String column) {
        return SHOWN_COLUMNS.contains(column) ? column : null;
    }
}
