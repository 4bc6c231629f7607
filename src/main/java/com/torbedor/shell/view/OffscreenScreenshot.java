/*
 * Keeps one offscreen bitmap that update redraws from a view; getBitmap returns null before the
 * first successful update and after recycle.
 */
package com.torbedor.shell.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Renders a view into a bitmap of the view's size, reused while the size stays the same.
 */
class OffscreenScreenshot {

	private Bitmap bitmap;

	/** @return false when the view has no size to capture */
	public boolean update(View view) {
		int w = view.getWidth();
		int h = view.getHeight();
		if (w <= 0 || h <= 0) {
			return false;
		}
		// A new size frees the old bitmap first, so at most one is held at a time.
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			recycle();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		// Clears the reused bitmap so pixels from the last capture don't show through transparent
		// parts.
		bitmap.eraseColor(0);
		view.draw(new Canvas(bitmap));
		return true;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
