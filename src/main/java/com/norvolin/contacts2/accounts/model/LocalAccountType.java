/*
 * Account type for accounts that no sync adapter serves. Whether contacts can be edited is fixed
 * at construction, and only a writable type gets the standard kinds, so a read-only one offers no
 * editable data. It always reports itself as phone-only and embedded.
 */
package com.norvolin.contacts2.accounts.model;

import com.norvolin.contacts2.Accounts;
import com.norvolin.contacts2.R;

/**
 * The type of an account kept on the phone itself or on its SIM, which no sync adapter serves.
 * The account without name and type is the phone's own storage.
 */
class LocalAccountType extends AccountType {
    private final boolean writable;

    LocalAccountType(String accountType, String dataSet, boolean writable) {
        super(accountType, dataSet);
        this.writable = writable;
        if (Accounts.NULL.equals(accountType)) {
            titleRes = R.string.account_phone;
        }
        iconRes = R.drawable.ic_launcher_contacts;
        if (writable) {
            addStandardKinds();
        }
    }

    @Override
    public boolean areContactsWritable() {
        return writable;
    }

    @Override
    public boolean isPhoneOnly() {
        return true;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }
}
