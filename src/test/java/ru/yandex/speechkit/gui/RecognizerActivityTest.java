package ru.yandex.speechkit.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.shell3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognizer;

@RunWith(RobolectricTestRunner.class)
public class RecognizerActivityTest {

    private RecognizerActivity launch(boolean withModel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_LANGUAGE, "ru-RU");
        if (withModel) {
            intent.putExtra(RecognizerActivity.EXTRA_MODEL, "general");
        }
        return Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
    }

    private static void waitMs(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static Dialog shown() {
        return ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return ((TextView) shown().findViewById(R.id.bro_common_speech_title)).getText().toString();
    }

    private static String result(RecognizerActivity activity) {
        assertTrue(activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        return shadowOf(activity).getResultCode() == RecognizerActivity.RESULT_OK
                ? data.getStringExtra(RecognizerActivity.EXTRA_RESULT)
                : String.valueOf(data.getSerializableExtra(RecognizerActivity.EXTRA_ERROR));
    }

    @Test
    public void waitsThenListensThenReturnsTheConfidentPhrase() {
        Recognizer.speak("weather in moscow");
        RecognizerActivity activity = launch(true);
        assertTrue(shown() instanceof WaitDialog);

        waitMs(250);
        assertTrue(shown() instanceof SearchDialog);
        assertEquals("Speak now", title());
        shown().findViewById(R.id.bro_common_speech_ready).performClick();
        assertEquals("Recognizing…", title());
        assertFalse(activity.isFinishing());

        waitMs(1000);
        assertEquals("weather in moscow", result(activity));
    }

    @Test
    public void readyStopsTheRingsOnceTheyPlay() throws Exception {
        Recognizer.speak("a long phrase that is still being said");
        launch(true);
        waitMs(300);
        CirclesAnimationView circles = (CirclesAnimationView) shown().findViewById(R.id.bro_common_speech_titles);
        Field playing = CirclesAnimationView.class.getDeclaredField("isPlaying");
        playing.setAccessible(true);
        // The first frame starts the rings.
        circles.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(playing.getBoolean(circles));

        shown().findViewById(R.id.bro_common_speech_ready).performClick();
        assertFalse(playing.getBoolean(circles));
    }

    @Test
    public void anUnsureResultIsPickedFromAList() {
        Recognizer.speak("cinema near me", "cinema near mi");
        RecognizerActivity activity = launch(true);
        waitMs(1000);

        ListView list = (ListView) shown().findViewById(R.id.bro_common_speech_list);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("cinema near mi", result(activity));
    }

    @Test
    public void noSpeechShowsTheTimeoutAndRepeatListensAgain() {
        RecognizerActivity activity = launch(true);
        waitMs(3000);
        assertTrue(shown() instanceof ErrorDialog);
        assertEquals("Nothing was heard", title());

        Recognizer.speak("hello");
        shown().findViewById(R.id.bro_common_speech_repeat).performClick();
        waitMs(1000);
        assertEquals("hello", result(activity));
    }

    @Test
    public void speechNotUnderstoodEndsAsCancelledFromTheErrorScreen() {
        Recognizer.speak();
        RecognizerActivity activity = launch(true);
        waitMs(1000);
        assertEquals("Speech was not recognized", title());

        shown().findViewById(R.id.bro_common_speech_cancel).performClick();
        assertEquals("ERROR_CANCELED", result(activity));
    }

    @Test
    public void cancelWhileListeningReportsCancelled() {
        Recognizer.speak("a long phrase that is still being said");
        RecognizerActivity activity = launch(true);
        waitMs(300);

        shown().findViewById(R.id.bro_common_speech_cancel).performClick();
        assertEquals("ERROR_CANCELED", result(activity));
    }

    @Test
    public void serverErrorsShowTheNetworkMessageAndOthersTheUnrecognizedOne() {
        RecognizerActivity activity = launch(true);
        activity.onError(null, Error.ERROR_SERVER);
        assertEquals("No connection to the recognition server", title());
        activity.onError(null, Error.ERROR_NOT_AVAILABLE);
        assertEquals("Speech was not recognized", title());
    }

    @Test
    public void aMissingModelFinishesAsNotAvailable() {
        assertEquals("ERROR_NOT_AVAILABLE", result(launch(false)));
    }
}
