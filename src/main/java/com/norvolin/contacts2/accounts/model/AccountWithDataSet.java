/*
 * Extends Account with a data set, so the same account name and type with different data sets are
 * different accounts. The key it hands out is what AccountTypeManager uses to look up the
 * account's type.
 */
package com.norvolin.contacts2.accounts.model;

import android.accounts.Account;
import android.text.TextUtils;

/**
 * An account with the data set its contacts use. Local accounts without a name or type use the
 * text "null", because Account refuses empty names and types.
 */
public class AccountWithDataSet extends Account {
    public final String dataSet;

    public AccountWithDataSet(String name, String type, String dataSet) {
        super(name, type);
        this.dataSet = dataSet;
    }

    public AccountTypeWithDataSet getAccountTypeWithDataSet() {
        return new AccountTypeWithDataSet(type, dataSet);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another AccountWithDataSet with the same name, type and data set.
        // AccountTypeManager's List.equals and contains checks depend on this.
        return o instanceof AccountWithDataSet && super.equals(o)
                && TextUtils.equals(dataSet, ((AccountWithDataSet) o).dataSet);
    }

    @Override
    public int hashCode() {
        // Adds the data set to Account's hash, so it agrees with equals.
        return super.hashCode() * 31 + (dataSet == null ? 0 : dataSet.hashCode());
    }

    @Override
    public String toString() {
        return "AccountWithDataSet {name=" + name + ", type=" + type + ", dataSet=" + dataSet + "}";
    }
}
