package com.torbedor.shell.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

/**
 * Hands the engine a shortcut that an ACTION_CREATE_SHORTCUT activity returned: its name, its
 * intent as a URI, and its icon, either as a resource URI or as the bitmap the activity gave.
 */
public class ShortcutAdapter extends Adapter {
    private static final Logger logger = Loggers.getLogger(ShortcutAdapter.class.getName());

    private Context context;
    private int adapterToken;

    public ShortcutAdapter(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    @Override
    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
        this.context = context;
    }

    @Override
    protected void onStart(int adapterToken) {
        this.adapterToken = adapterToken;
    }

    /**
     * b is passed on to the engine as it comes. A result without a shortcut intent adds nothing.
     * With no usable icon the shortcut gets R.drawable.dummy_icon.
     */
    public void addShortcut(Intent data, boolean b) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            logger.w("addShortcut: no shortcut intent in " + data);
            return;
        }
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        String iconUri = null;
        if (icon == null) {
            Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra instanceof Intent.ShortcutIconResource) {
                Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
                try {
                    int iconId = context.getPackageManager().getResourcesForApplication(iconResource.packageName)
                            .getIdentifier(iconResource.resourceName, null, null);
                    if (iconId != 0) {
                        iconUri = String.format("%s://%s/%d", ContentResolver.SCHEME_ANDROID_RESOURCE, iconResource.packageName, iconId);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    logger.w("addShortcut: no package for the icon " + iconResource.resourceName);
                }
            }
            if (iconUri == null) {
                iconUri = String.format("%s://%s/%d", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), R.drawable.dummy_icon);
            }
        }
        onShortcutAdded(adapterToken, name, intent.toUri(Intent.URI_INTENT_SCHEME), iconUri, icon, b);
    }

    private static native void onShortcutAdded(int adapterToken, String name, String intentUri, String iconUri, Bitmap icon, boolean b);
}
