/*
 * Exercises the on-screen text input the engine drives through InputAdapter. startInput shows
 * Home's edit field at a rectangle with the given text and style, later calls resize, limit and
 * scroll it, and typing, Done, Back and restarts report back to the engine. Engine calls carry the
 * adapter token, so it is read from the adapter for the expected strings.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;
import com.torbedor.shell.view.SPBEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class InputAdapterAndroidTest {

    private ActivityController<Home> home;
    private InputAdapter input;
    private Home screen;
    private SPBEditText edit;
    private int token;

    @Before
    public void setUp() {
        home = ShownHome.show();
        input = ShownHome.nativeCallbacks().getInputAdapter();
        token = ((InputAdapterAndroid) input).adapterToken;
        screen = home.get();
        edit = screen.getInputAdapterEditText();
    }

    @After
    public void tearDown() {
        home.pause().stop().destroy();
    }

    private void start(int listener, String text) {
        // Input id 9 at rect (10,20)-(110,60) must give margins 10 and 20 and a 100 by 40 field,
        // and the cursor-on-end policy puts the cursor after the text, at 4 for "Mosc"; the idle
        // lets the adapter's work on the main looper run.
        input.startInput(listener, 9, new Rect(10, 20, 110, 60), text, Color.RED, 24, InputAdapterAndroid.FOCUS_POLICY_CURSORONEND,
                EditorInfo.IME_ACTION_DONE, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingReachesTheEngineUntilDone() {
        start(5, "Mosc");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(Arrays.asList(View.VISIBLE, "Mosc", 4, Color.RED, 24f, EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT, 10, 20, 100, 40),
                Arrays.asList(edit.getVisibility(), edit.getText().toString(), edit.getSelectionStart(), edit.getCurrentTextColor(), edit.getTextSize(),
                        edit.getImeOptions(), edit.getInputType(), lp.leftMargin, lp.topMargin, lp.width, lp.height));

        edit.append("ow");
        // The limit of 6 matches "Moscow", so the later "!" is dropped; the new rect moves the top
        // margin to 100, and the scroll moves the parent by 30.
        input.setLengthFilter(9, 6);
        input.setInputRect(9, new Rect(0, 100, 200, 140));
        input.scrollInputBy(9, 0, 30);
        ShadowLooper.idleMainLooper();
        edit.append("!");
        assertEquals(Arrays.asList("Moscow", 100, 30), Arrays.asList(edit.getText().toString(),
                ((FrameLayout.LayoutParams) edit.getLayoutParams()).topMargin, screen.getInputAdapterEditParent().getScrollY()));

        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, edit.getVisibility());
        // One change report with the final text, then completion with reason 1 for Done.
        assertEquals(Arrays.asList("onInputChanged(" + token + ", 5, 9, Moscow)", "onInputComplete(" + token + ", 5, 9, Moscow, 1)"),
                EngineRecorder.calls("onInput"));
    }

    @Test
    public void aRestartOrBackEndsTheInputWithItsReasonAndACancelQuietly() {
        // Restarting ends listener 5 with reason 4, Back ends listener 6 with reason 3, and
        // cancelling listener 7 only hides the field with no report.
        start(5, "Kyiv");
        start(6, "Minsk");
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        start(7, "Omsk");
        input.cancelInput(7);
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(Arrays.asList("onInputComplete(" + token + ", 5, 9, Kyiv, 4)", "onInputComplete(" + token + ", 6, 9, Minsk, 3)"),
                EngineRecorder.calls("onInput"));
    }

    @Test
    public void aRestartedInputDropsTheOldLengthLimitAndAppliesItsFocusPolicy() {
        start(5, "Omsk");
        input.setLengthFilter(9, 4);
        // A restart must not keep the earlier limit of 4: the 6-letter text fits, the cursor
        // policy puts both selection ends at 6, and a seventh character is accepted.
        start(6, "Moscow");

        assertEquals(Arrays.asList("Moscow", 6, 6), Arrays.asList(edit.getText().toString(), edit.getSelectionStart(), edit.getSelectionEnd()));
        edit.append("!");
        assertEquals("Moscow!", edit.getText().toString());
    }
}
