/*
 * Activity that runs one speech recognition session and hands the outcome to its caller as an
 * activity result. Language and model come from intent extras. onStart creates a Recognizer and
 * shows WaitDialog, and recording start swaps it for SearchDialog, which receives power levels.
 * Recognition results or errors then end in RESULT_OK with EXTRA_RESULT or RESULT_ERROR with
 * EXTRA_ERROR, sometimes after ResultsDialog or ErrorDialog. The dialogs call back into the
 * package-private methods start, finishRecording, cancel, onRecognitionDoneInternal and
 * onErrorInternal.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;

@SuppressWarnings("deprecation")
public class RecognizerActivity extends Activity implements RecognizerListener {
    public static final String EXTRA_LANGUAGE = "ru.yandex.speechkit.language";
    public static final String EXTRA_MODEL = "ru.yandex.speechkit.model";
    /** Recognition result is expected in this extra field of the intent. Value type is String. */
    public static final String EXTRA_RESULT = "ru.yandex.speechkit.result";
    /** Recognition error is expected in this extra field of the intent. Value type is Error. */
    public static final String EXTRA_ERROR = "ru.yandex.speechkit.error";
    /** Activity Result Code. Recognized words are expected. */
    public static final int RESULT_OK = RESULT_FIRST_USER;
    /** Activity Result Code. Error is returned in EXTRA_ERROR */
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    private static String TAG = "SpeechKit.RecognizerActivity";
    private WaitDialog waitDialog;
    private SearchDialog searchDialog;
    private ErrorDialog errorDialog;
    private AlertDialog resultsDialog;
    private String language;
    private String model;
    private Recognizer speechRecognizer;
    private ResourceRegistry R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any dialog is built, because every dialog takes the shared registry from
        // getInstance.
        ResourceRegistry.initialize(getResources(), getPackageName());
        R = ResourceRegistry.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getId("layout", "speechkit_recognizer_activity"));
        // Older platforms blur the window behind. Newer ones dim it to 80% instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else {
            final WindowManager.LayoutParams window = getWindow().getAttributes();
            window.dimAmount = 0.8f;
            getWindow().setAttributes(window);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        language = getIntent().getStringExtra(EXTRA_LANGUAGE);
        model = getIntent().getStringExtra(EXTRA_MODEL);
        // Without both extras the session cannot be created, so the activity returns
        // ERROR_NOT_AVAILABLE. Calling finish here means onStart, and so start, is not reached.
        if (language == null || model == null) {
            onErrorInternal(Error.ERROR_NOT_AVAILABLE);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart begins a new session, so returning to the activity starts recognition
        // again.
        start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session and closes every dialog.
        cancel();
    }

    void start() {
        // Replaces any earlier recognizer reference. The wait dialog is reused if the field still
        // holds one.
        speechRecognizer = Recognizer.create(language, model, this);
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this, this);
        }
        waitDialog.show();
        speechRecognizer.start();
    }

    void finishRecording() {
        if (speechRecognizer != null) {
            speechRecognizer.finishRecording();
        }

        // Switches to the progress state right away instead of waiting for onRecordingDone.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.showAsRecognizingInProgress();
        }
    }

    void cancel() {
        dismissDialogs();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        } else {
            // With no recognizer there is nothing to report the cancellation, so the activity
            // finishes with ERROR_CANCELED directly.
            onErrorInternal(Error.ERROR_CANCELED);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRecordingBegin(Recognizer recognizer) {
        // The switch happens only while the wait dialog is still showing. After a cancel,
        // dismissDialogs has nulled it, so a late callback is ignored.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();

            if (searchDialog == null) {
                searchDialog = new SearchDialog(this, this);
            }
            searchDialog.show();
            searchDialog.showAsListening();
        }
    }

    @Override
    public void onRecordingDone(Recognizer recognizer) {
        showAsInProgress();
    }

    @Override
    public void onSpeechDetected(Recognizer recognizer) {
    }

    @Override
    public void onPowerUpdated(Recognizer recognizer, float power) {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.onPowerUpdated(power);
        }
    }

    @Override
    public void onSoundDataRecorded(Recognizer recognizer, byte[] pcm16) {
    }

    @Override
    public void onRecognitionDone(Recognizer recognizer, Recognition results) {
        // Results are used only while the search dialog is visible. Otherwise the session was
        // already closed and they are dropped.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            showResults(results);
        }
    }

    @Override
    public void onError(Recognizer recognizer, Error error) {
        // Network and server errors share one message, and no speech gets a timeout message.
        // Cancellation finishes without a dialog, and every other error shows the unrecognized
        // message.
        switch (error) {
            case ERROR_NETWORK:
            case ERROR_SERVER:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_network"));
                break;
            case ERROR_NO_SPEECH:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_timeout"));
                break;
            case ERROR_CANCELED:
                onErrorInternal(error);
                break;
            default:
                showErrorMessageDialog(error, R.getId("string", "bro_common_speech_dialog_unrecognized"));
                break;
        }
    }

    private void showAsInProgress() {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.showAsRecognizingInProgress();
        }
    }

    /**
     * The fields are nulled so that later null and isShowing checks see no dialog and new ones are
     * built next time.
     */
    private void dismissDialogs() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (resultsDialog != null) {
            resultsDialog.dismiss();
            resultsDialog = null;
        }
    }

    private void showResults(Recognition results) {
        dismissDialogs();

        // A confident result returns its text immediately. No hypotheses at all is shown as an
        // unrecognized error. Otherwise the user picks from the list.
        if (results.isResultConfident()) {
            onRecognitionDoneInternal(results.getResult().getText());
        } else if (results.getAllResults().length == 0) {
            showErrorMessageDialog(
                    Error.ERROR_CANCELED,
                    R.getId("string", "bro_common_speech_dialog_unrecognized")
            );
        } else {
            resultsDialog = new ResultsDialog(this, this, results.asList());
            resultsDialog.show();
        }
    }

    private void showErrorMessageDialog(final Error error, final int messageId) {
        // Dialogs are dismissed here only when the search or wait dialog is showing.
        if ((searchDialog != null && searchDialog.isShowing())
                || (waitDialog != null && waitDialog.isShowing())) {
            dismissDialogs();
        }

        errorDialog = new ErrorDialog(this, this, error, messageId);
        errorDialog.show();
    }

    void onRecognitionDoneInternal(String result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }

    void onErrorInternal(Error error) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, error);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
