/*
 * Pairs an account type with its data set so the two can serve as one map key, comparing both
 * parts with null allowed in either.
 */
package com.norvolin.contacts2.accounts.model;

import android.text.TextUtils;

/**
 * An account type together with its data set; the key of an AccountType.
 */
public class AccountTypeWithDataSet {
    public final String accountType;
    public final String dataSet;

    public AccountTypeWithDataSet(String accountType, String dataSet) {
        this.accountType = accountType;
        this.dataSet = dataSet;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountTypeWithDataSet))
            return false;
        AccountTypeWithDataSet other = (AccountTypeWithDataSet) o;
        // TextUtils.equals treats two nulls as equal, so a null data set matches only another
        // null.
        return TextUtils.equals(accountType, other.accountType) && TextUtils.equals(dataSet, other.dataSet);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields as equals, so equal keys always land in the
        // same HashMap bucket.
        return (accountType == null ? 0 : accountType.hashCode()) * 31 + (dataSet == null ? 0 : dataSet.hashCode());
    }

    @Override
    public String toString() {
        return "[" + accountType + ", " + dataSet + "]";
    }
}
