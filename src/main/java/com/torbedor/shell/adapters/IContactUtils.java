package com.torbedor.shell.adapters;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * The contacts services the shell screens and the engine use beside the contacts adapter's own
 * calls: photos, the contact card, the contact and ringtone pickers and their results.
 */
public interface IContactUtils {

    Bitmap getContactPic(long contactId, int sizeType);

    Bitmap getContactPhoto(long id, int sizeType, int maxWidth, int maxHeight);

    void openContactCard(long contactId, String lookupKey);

    void showAddToFavoritesDialog();

    boolean showPickContactDialog(int callbackToken);

    void onPickContactResult(boolean addFavoriteMode, int resultCode, Intent data);

    void onRingtoneSelectionResult(int resultCode, Intent data);
}
