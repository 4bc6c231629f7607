package ru.yandex.speechkit.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog shown while recording. It shows a mic image with CirclesAnimationView rings that follow
 * input power, a ready button that ends recording, and a cancel button. onStart ties the rings to
 * the mic image and starts them. showAsListening and showAsRecognizingInProgress switch the title,
 * progress indicator and buttons. onPowerUpdated passes at most one level per 100 ms, clamped to
 * 0..1, to the rings. The cancel button, the back key and the cancel listener all call
 * RecognizerActivity.cancel.
 */
public class SearchDialog extends Dialog {
    private static final long RMS_DELAY = 100;
    private final RecognizerActivity recognizerActivity;
    private Button readyButton;
    private View progress;
    private ImageView image;
    private CirclesAnimationView circles;
    private Animation progressAnimation;
    private final ResourceRegistry R;
    private TextView title;
    private long rmsTime;
    private static String TAG = "SpeechKit.SearchDialog";

    private final View.OnClickListener readyButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Ends recording but keeps the session alive. The activity also switches this dialog
            // to its progress state.
            recognizerActivity.finishRecording();
        }
    };
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recognizerActivity.cancel();
        }
    };
    private final OnCancelListener onCancelListener =
            new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    recognizerActivity.cancel();
                }
            };

    public SearchDialog(Context context, RecognizerActivity recognizerActivity) {
        super(context);

        this.recognizerActivity = recognizerActivity;
        this.R = ResourceRegistry.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.getId("layout", "bro_common_speech_search_dialog"));
        setCancelable(true);
        // Touches outside the dialog are ignored, so only the back key or the buttons can cancel.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(onCancelListener);

        readyButton = findViewById(R.getId("id", "bro_common_speech_ready"));
        readyButton.setOnClickListener(readyButtonListener);
        Button cancelButton = findViewById(R.getId("id", "bro_common_speech_cancel"));
        cancelButton.setOnClickListener(cancelButtonListener);
        progress = findViewById(R.getId("id", "bro_common_speech_progress"));
        image = findViewById(R.getId("id", "bro_common_speech_mic_back"));
        title = findViewById(R.getId("id", "bro_common_speech_title"));
        circles = findViewById(R.getId("id", "bro_common_speech_titles"));
        progressAnimation = AnimationUtils.loadAnimation(context, R.getId("anim", "bro_common_speech_mic_animation"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setImage posts its work, so the rings' minRadius is set only after layout, and power
        // updates that arrive before then are ignored.
        circles.setImage(image);
        circles.playAnimation();
        // Shown again on each start because the progress state hides it.
        readyButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        progress.clearAnimation();
    }

    public void showAsRecognizingInProgress() {
        title.setText(R.getId("string", "bro_common_speech_dialog_wait"));
        progress.setVisibility(View.VISIBLE);
        progress.startAnimation(progressAnimation);
        // The rings stop, whether or not their start has reached onDraw yet.
        circles.stopAnimation();
        readyButton.setVisibility(View.GONE);
    }

    public void showAsListening() {
        title.setText(R.getId("string", "bro_common_speech_dialog_hint"));
        image.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    public void onPowerUpdated(float power) {
        long time = System.currentTimeMillis();
        // rmsTime starts at 0, so the first level always passes. If levels arrive every 30 ms,
        // only one roughly every 100 ms reaches the rings.
        if (time - this.rmsTime >= RMS_DELAY) {
            this.rmsTime = time;
            // Clamped to 0..1, so -0.2 becomes 0 and 1.3 becomes 1.
            if (power < 0.f) {
                power = 0.f;
            } else if (power > 1.f){
                power = 1.f;
            }
            circles.addCircle(power);
        }
    }
}
