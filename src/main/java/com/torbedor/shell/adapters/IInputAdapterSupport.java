package com.torbedor.shell.adapters;

import android.widget.FrameLayout;

import com.torbedor.shell.view.SPBEditText;

/**
 * The edit field a shell activity lends to the input adapter, and the FrameLayout it is placed in.
 */
public interface IInputAdapterSupport {

    FrameLayout getInputAdapterEditParent();

    SPBEditText getInputAdapterEditText();
}
