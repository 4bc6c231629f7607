/*
 * Opens Home for a test the way a launcher would, with a MAIN intent in the HOME category, after
 * emptying the engine call recorder, and returns the controller so the test can later pause, stop
 * and destroy it; nativeCallbacks fetches the adapters from the ShellApplication.
 */
package com.torbedor.shell;

import android.content.Intent;

import com.torbedor.shell.opengl.NativeCallbacks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import enginestub.EngineRecorder;

/**
 * Opens Home as the launcher does: the application's init loads the engine, Home opens, and
 * NativeCallbacks builds and starts the adapters the engine then calls.
 */
public final class ShownHome {

    private ShownHome() {
    }

    public static ActivityController<Home> show() {
        EngineRecorder.clear();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Drains what setup posted to the main looper, so tests see its effects rather than
        // pending messages.
        ShadowLooper.idleMainLooper();
        return home;
    }

    public static NativeCallbacks nativeCallbacks() {
        return ((ShellApplication) RuntimeEnvironment.getApplication()).getNativeCallbacks();
    }
}
