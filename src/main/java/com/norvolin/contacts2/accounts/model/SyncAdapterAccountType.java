/*
 * Builds an account type from a sync adapter and its authenticator, either of which may be null.
 * Writability decides three things together: whether the standard kinds are added, whether
 * contacts are writable and whether group membership can be edited.
 */
package com.norvolin.contacts2.accounts.model;

import android.accounts.AuthenticatorDescription;
import android.content.SyncAdapterType;

/**
 * The type of device accounts whose sync adapter serves contacts. Its title and icon are the
 * authenticator's; its contacts are writable when the adapter uploads changes.
 */
class SyncAdapterAccountType extends AccountType {
    private final boolean writable;

    SyncAdapterAccountType(String accountType, SyncAdapterType syncAdapter, AuthenticatorDescription authenticator) {
        super(accountType, null);
        // A missing sync adapter means read-only.
        writable = syncAdapter != null && syncAdapter.supportsUploading();
        if (authenticator != null) {
            resourcePackageName = authenticator.packageName;
            titleRes = authenticator.labelId;
            iconRes = authenticator.iconId;
        }
        // Otherwise falls back to resourcePackageName, which comes from the authenticator when one
        // is given.
        syncAdapterPackageName = syncAdapter != null && syncAdapter.getPackageName() != null
                ? syncAdapter.getPackageName() : resourcePackageName;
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
        return false;
    }

    @Override
    public boolean isGroupMembershipEditable() {
        return writable;
    }
}
