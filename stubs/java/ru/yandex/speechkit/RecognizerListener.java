/*
 * Stand-in for the speech SDK's listener interface (the SDK is outside code and not rebuilt here).
 * A Recognizer calls it on the main thread: onRecordingBegin, onSpeechDetected when speech is
 * heard, onPowerUpdated for each microphone sample, onRecordingDone, then onRecognitionDone or
 * onError.
 */
package ru.yandex.speechkit;

public interface RecognizerListener {
    void onRecordingBegin(Recognizer recognizer);

    void onRecordingDone(Recognizer recognizer);

    void onSpeechDetected(Recognizer recognizer);

    void onPowerUpdated(Recognizer recognizer, float power);

    void onSoundDataRecorded(Recognizer recognizer, byte[] pcm16);

    void onRecognitionDone(Recognizer recognizer, Recognition results);

    void onError(Recognizer recognizer, Error error);
}
