/*
 * Holds one editable column of a data kind: the column name, an optional title string id and the
 * input type, all fixed at construction.
 */
package com.norvolin.contacts2.accounts.model;

/**
 * One editable column of a data kind. titleRes is a string id, or 0/-1 for none.
 */
public class EditField {
    public final String column;
    public final int titleRes;
    public final int inputType;

    public EditField(String column, int titleRes, int inputType) {
        this.column = column;
        this.titleRes = titleRes;
        this.inputType = inputType;
    }
}
