package com.torbedor.shell;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.shell.adapters.IInputAdapterSupport;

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
                        case "getInputSupport":
                            return activity instanceof IInputAdapterSupport ? activity : null;
                        case "isWaitCursorVisible":
                            return true;
                        case "isFirstLaunch":
                            return false;
                        case "startActivityForResult":
                            activity.startActivityForResult((Intent) args[0], (Integer) args[1]);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }
}
