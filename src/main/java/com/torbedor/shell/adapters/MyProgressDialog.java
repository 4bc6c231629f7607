/*
 * A progress dialog that behaves as the platform ProgressDialog; its window-focus override only
 * calls the parent.
 */
package com.torbedor.shell.adapters;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
