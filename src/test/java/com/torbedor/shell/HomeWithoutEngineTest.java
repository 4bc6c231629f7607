/*
 * Writes a failed-load count of 3 with no other home installed, so Home starts in skip-processing
 * mode without loading the engine, then runs Home through pause, stop and destroy and requires
 * that none of these calls reach the engine.
 */
package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class HomeWithoutEngineTest {

    @Test
    public void homeBuiltWithoutItsEngineLeavesTheEngineAloneWhenPaused() {
        // three failed loads and no other home: Home is built, the engine is not loaded
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_application", Context.MODE_PRIVATE).edit()
                .putInt("load_failed_count", 3).commit();
        // Cleared after the preference write so only Home's own calls could be recorded.
        EngineRecorder.clear();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        assertTrue(home.get().skipProcessing());
        home.pause().stop().destroy();

        assertEquals(List.of(), EngineRecorder.calls());
    }
}
