/*
 * Stand-in for the speech SDK's recognizer (the SDK, its recognition server and the microphone
 * are outside code and not rebuilt here). The run that plays the user says a phrase into the
 * microphone with speak() before the recognition starts; the recognizer then plays the recording
 * on the main thread: onRecordingBegin once the microphone is open (after 200 ms), a power sample
 * every 100 ms for each word (all silent when nothing was said), onRecordingDone, and after the
 * server's answer onRecognitionDone with the readings given, or onError(ERROR_NO_SPEECH) after
 * two seconds of silence. finishRecording ends the recording early; cancel reports ERROR_CANCELED
 * unless the answer was already given.
 */
package ru.yandex.speechkit;

import android.os.Handler;
import android.os.Looper;

public class Recognizer {

    private static final long MIC_OPEN_MS = 200;
    private static final long SAMPLE_MS = 100;
    private static final int SILENT_SAMPLES = 20;
    /**
     * Every spoken sample reports this one fixed level, whereas the SDK's recognizer reports the
     * power it measures at the microphone.
     */
    private static final float SPEECH_LEVEL = 0.6f;
    private static final long SERVER_MS = 300;

    /** What the user says into the next recognition; null is silence. */
    private static String[] nextSpeech;

    private final RecognizerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String[] speech;
    private boolean recording;
    private boolean answered;

    private Recognizer(RecognizerListener listener) {
        this.listener = listener;
    }

    /**
     * Says a phrase into the microphone for the next recognition, as the server will read it:
     * one reading is a confident result, several are alternatives, none is speech not understood.
     */
    public static void speak(String... readings) {
        nextSpeech = readings;
    }

    /**
     * The language and model are ignored in this stub, whereas the SDK's recognizer recognises
     * speech in the given language with the given model.
     */
    public static Recognizer create(String language, String model, RecognizerListener listener) {
        return new Recognizer(listener);
    }

    /**
     * This stub never calls onSoundDataRecorded, whereas the SDK's recognizer hands the recorded
     * sound to that callback while it records.
     */
    public void start() {
        speech = nextSpeech;
        nextSpeech = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recording = true;
                listener.onRecordingBegin(Recognizer.this);
            }
        }, MIC_OPEN_MS);
        int samples = SILENT_SAMPLES;
        if (speech != null) {
            samples = 1;
            for (String reading : speech) {
                samples = Math.max(samples, reading.trim().split("\\s+").length);
            }
        }
        for (int i = 1; i <= samples; i++) {
            final boolean first = i == 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (speech == null) {
                        listener.onPowerUpdated(Recognizer.this, 0f);
                        return;
                    }
                    if (first) {
                        listener.onSpeechDetected(Recognizer.this);
                    }
                    listener.onPowerUpdated(Recognizer.this, SPEECH_LEVEL);
                }
            }, MIC_OPEN_MS + i * SAMPLE_MS);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishRecording();
            }
        }, MIC_OPEN_MS + (samples + 1) * SAMPLE_MS);
    }

    public void finishRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacksAndMessages(null);
        listener.onRecordingDone(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                answered = true;
                if (speech == null) {
                    listener.onError(Recognizer.this, Error.ERROR_NO_SPEECH);
                } else {
                    listener.onRecognitionDone(Recognizer.this, new Recognition(speech));
                }
            }
        }, SERVER_MS);
    }

    public void cancel() {
        if (answered) {
            return;
        }
        answered = true;
        recording = false;
        handler.removeCallbacksAndMessages(null);
        listener.onError(this, Error.ERROR_CANCELED);
    }
}
