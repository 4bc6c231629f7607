/*
 * Holds one type a data kind's rows may take; setSpecificMax returns the same object, so a limit
 * can be chained onto construction, and the limit stays -1 (any number) until it is set.
 */
package com.norvolin.contacts2.accounts.model;

/**
 * One type a data row of a kind may take: its raw provider value, its label (a string id, or
 * 0/-1 for none) and how many rows of the type a contact may have (-1 for any number).
 */
public class EditType {
    public final int rawValue;
    public final int labelRes;
    public int specificMax = -1;

    public EditType(int rawValue, int labelRes) {
        this.rawValue = rawValue;
        this.labelRes = labelRes;
    }

    public EditType setSpecificMax(int specificMax) {
        this.specificMax = specificMax;
        return this;
    }
}
