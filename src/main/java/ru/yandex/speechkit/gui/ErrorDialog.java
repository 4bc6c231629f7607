/*
 * Untitled dialog that shows an error message with retry and cancel buttons, reporting back to
 * RecognizerActivity. Retry starts a new session and then dismisses the dialog. Cancel and the
 * back key both report the stored error through onErrorInternal, which finishes the activity with
 * RESULT_ERROR.
 */
package ru.yandex.speechkit.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.yandex.speechkit.Error;

public class ErrorDialog extends Dialog {
    private final RecognizerActivity recognizerActivity;
    private final Error error;
    private final ResourceRegistry R;

    /**
     * message is a string resource id, which is passed straight to TextView.setText(int).
     */
    public ErrorDialog(final Context context, RecognizerActivity recognizerActivity, Error error, int message) {
        super(context);

        this.recognizerActivity = recognizerActivity;
        this.error = error;
        this.R = ResourceRegistry.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.getId("layout", "bro_common_speech_error_dialog"));
        TextView title = findViewById(R.getId("id", "bro_common_speech_title"));
        title.setText(message);

        initButtons();
    }

    private void initButtons() {
        Button repeat = findViewById(R.getId("id", "bro_common_speech_repeat"));
        repeat.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // start creates a new recognizer and shows the wait dialog before this
                        // dialog goes away.
                        recognizerActivity.start();
                        dismiss();
                    }
                }
        );

        Button cancel = findViewById(R.getId("id",  "bro_common_speech_cancel"));
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Goes through onBackPressed, so the cancel button and the back key take
                        // the same path.
                        onBackPressed();
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        recognizerActivity.onErrorInternal(error);
        dismiss();
    }
}
