/*
 * Describes one kind of contact data an account type supports, filled by chained field() and
 * type() calls. AccountType builds and orders these in addStandardKinds, and editors read the
 * lists and flags directly.
 */
package com.norvolin.contacts2.accounts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of contact data an account type can edit: its mime type, how many rows a contact may
 * have (-1 for any number), its fields and its types. Either list may be null.
 */
public class DataKind {
    public final String mimeType;
    public final int typeOverallMax;
    public boolean needsStructured;
    public boolean dateWithTime;
    public List<EditField> fieldList;
    public List<EditType> typeList;

    public DataKind(String mimeType, int typeOverallMax) {
        this.mimeType = mimeType;
        this.typeOverallMax = typeOverallMax;
    }

    /**
     * Creates each list on first use and returns this so calls can be chained; a kind built with
     * no fields keeps a null fieldList.
     */
    DataKind field(String column, int titleRes, int inputType) {
        if (fieldList == null)
            fieldList = new ArrayList<EditField>();
        fieldList.add(new EditField(column, titleRes, inputType));
        return this;
    }

    /**
     * Types keep the order they were added in, which is the order AccountType gives them.
     */
    DataKind type(EditType type) {
        if (typeList == null)
            typeList = new ArrayList<EditType>();
        typeList.add(type);
        return this;
    }
}
