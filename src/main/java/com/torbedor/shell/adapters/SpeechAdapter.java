package com.torbedor.shell.adapters;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.torbedor.shell.ShellContext;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

/**
 * Speech input through the platform's recognizer. The recognizer runs as an activity started for
 * REQUEST_SPEECH_ADAPTER; ShellActivity hands its result to onRecognitionComplete, which passes it
 * to native code.
 */
public class SpeechAdapter {

    private static final Logger logger = Loggers.getLogger(SpeechAdapter.class);

    private SpeechAdapter() {
    }

    public static boolean isRecognitionAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void startRecognition() {
        logger.d("startRecognition");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        ShellContext.getInstance().startActivityForResult(intent, ShellContext.RequestCode.REQUEST_SPEECH_ADAPTER);
    }

    /**
     * Implemented in native code: success with the recognized text, or false and "".
     */
    public static native void onRecognitionComplete(boolean success, String text);
}
