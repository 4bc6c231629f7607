package com.torbedor.shell;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import java.lang.reflect.Proxy;

/**
 * Sets ShellContext's instance to one that serves, from the given activity, the members the
 * adapters use; ShellApplication is the real one.
 */
public final class TestShellContext {

    private TestShellContext() {
    }

    public static void install(final Activity activity) {
        ShellContext.setInstance((ShellContext.IShellContext) Proxy.newProxyInstance(
                ShellContext.IShellContext.class.getClassLoader(), new Class<?>[] {ShellContext.IShellContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getActivity":
                            return activity;
                        case "getWindowToken":
                            return activity.getWindow().getDecorView().getWindowToken();
                        case "getScreenType":
                            return ShellContext.SCREEN_TYPE_PHONE;
                        case "startActivityForResult":
                            activity.startActivityForResult((Intent) args[0], (Integer) args[1]);
                            return null;
                        case "startPickContact":
                            // as ShellActivity: request code 8 picks a favourite, 4 a contact
                            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                                    (Boolean) args[0] ? 8 : 4);
                            return true;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }
}
