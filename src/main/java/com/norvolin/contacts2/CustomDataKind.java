/*
 * Holds, unchanged, the five strings of one custom data kind: its MIME type, package, icon and the
 * tags of its summary and detail columns. The constructor does no checks, so a null passed in is
 * returned as null by its getter.
 */
package com.norvolin.contacts2;

/**
 * A data kind that a sync adapter declares for its accounts (a ContactsDataKind element of its
 * contacts structure). The icon is the attribute's text, "@<resource id>" or a number; the column
 * tags name the data columns (data1..data10, data14) shown as summary and detail.
 */
public class CustomDataKind {
    private final String mimeType;
    private final String packageName;
    private final String icon;
    private final String summaryColumnTag;
    private final String detailedColumnTag;

    public CustomDataKind(String mimeType, String packageName, String icon, String summaryColumnTag, String detailedColumnTag) {
        this.mimeType = mimeType;
        this.packageName = packageName;
        this.icon = icon;
        this.summaryColumnTag = summaryColumnTag;
        this.detailedColumnTag = detailedColumnTag;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getSummaryColumnTag() {
        return summaryColumnTag;
    }

    public String getDetailedColumnTag() {
        return detailedColumnTag;
    }
}
