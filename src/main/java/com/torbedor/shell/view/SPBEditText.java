package com.torbedor.shell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when BACK is pressed while it has focus, before the input
 * method takes the key.
 */
public class SPBEditText extends EditText {

    public interface OnBackKeyListener {
        void onBackKey();
    }

    private OnBackKeyListener onBackKeyListener;

    public SPBEditText(Context context) {
        super(context);
    }

    public SPBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null clears the listener.
     */
    public void setOnBackKeyListener(OnBackKeyListener listener) {
        onBackKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyListener != null) {
            onBackKeyListener.onBackKey();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
