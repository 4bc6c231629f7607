/*
 * Styled, untitled dialog shown from start until recording begins. The back key and dialog
 * cancellation both call RecognizerActivity.cancel, which ends the session and dismisses this
 * dialog along with the others.
 */
package ru.yandex.speechkit.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

public class WaitDialog extends Dialog {
    private final RecognizerActivity recognizerActivity;

    private final OnCancelListener onCancelListener =
            new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    recognizerActivity.cancel();
                }
            };
    private final ResourceRegistry R;

    public WaitDialog(Context context, RecognizerActivity recognizerActivity) {
        // The style is looked up inline because the super call has to come before the R field can
        // be assigned.
        super(context, ResourceRegistry.getInstance().getId("style", "BrowserCommonSpeechDialog"));
        this.recognizerActivity = recognizerActivity;
        this.R = ResourceRegistry.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getId("layout","bro_common_speech_wait_dialog"));

        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(onCancelListener);
    }

    @Override
    public void onBackPressed() {
        // Calls the activity directly, and the activity dismisses this dialog through
        // dismissDialogs.
        recognizerActivity.cancel();
    }
}
