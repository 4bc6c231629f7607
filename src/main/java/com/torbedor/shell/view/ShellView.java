/*
 * A ViewGroup with constructors for code and for XML inflation, and a layout pass that does
 * nothing.
 */
package com.torbedor.shell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The view the native engine draws the shell into. It is a plain ViewGroup, so children keep the
 * layout params they are added with; subclasses place their children themselves.
 */
public class ShellView extends ViewGroup {

    public ShellView(Context context) {
        super(context);
    }

    public ShellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty, so this class never positions its children; unless a subclass does it, they are never
     * laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
