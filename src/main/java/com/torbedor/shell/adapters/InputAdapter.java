package com.torbedor.shell.adapters;

import android.graphics.Rect;

/**
 * Text input on behalf of the native engine: one edit field at a time, placed at the engine's
 * bounds (pixels), identified by the listener token and tag the engine gives.
 */
public abstract class InputAdapter extends Adapter {
	public InputAdapter(AdaptersHolder adaptersHolder) {
		super(adaptersHolder);
	}

	public abstract void startInput(int listenerToken, int tag, Rect bounds, String text, int fontColor, int fontSize, int focusPolicy, int imeAction, int inputType, int align);
	public abstract void setInputRect(int tag, Rect bounds);
	public abstract void cancelInput(int listenerToken);
	public abstract void scrollInputBy(int tag, int dx, int dy);
	public abstract void scrollInputTo(int tag, int x, int y);
	public abstract void setLengthFilter(int tag, int maxLength);
}
