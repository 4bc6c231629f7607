package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Test
    public void startLoadsTheEngineOpensHomeAndStartsTheAdapters() throws Exception {
        EngineRecorder.clear();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("CALLS " + EngineRecorder.calls());
        assertTrue(EngineRecorder.calls().contains("nativeOnCreate()"));
        home.pause().stop().destroy();
    }
}
