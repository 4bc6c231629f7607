/*
 * Called by AccountTypeManager after a reload that changes the device account list.
 */
package com.norvolin.contacts2.accounts.model;

/**
 * Told when AccountTypeManager has reloaded the device accounts and their set changed.
 */
public interface AccountsTypeManagerListener {
    void onAccountsReloaded();
}
