package com.torbedor.shell.adapters;

import android.widget.FrameLayout;

import com.torbedor.shell.view.SPBEditText;

/**
 * Gives the input adapter the shared edit field of the current shell screen and its parent.
 */
public interface IInputAdapterSupport {

    FrameLayout getInputAdapterEditParent();

    SPBEditText getInputAdapterEditText();
}
