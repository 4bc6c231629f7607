/*
 * Stand-in for the speech SDK's entry point (the SDK is outside code and not rebuilt here). There
 * is no recognition server to authorise against, so configure only keeps the context and key.
 */
package ru.yandex.speechkit;

import android.content.Context;

public class SpeechKit {

    private static final SpeechKit instance = new SpeechKit();

    private Context context;
    private String apiKey;

    public static SpeechKit getInstance() {
        return instance;
    }

    public void configure(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
    }
}
