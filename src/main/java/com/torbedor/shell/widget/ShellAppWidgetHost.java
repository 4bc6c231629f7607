/*
 * An AppWidgetHost that adds nothing; the host id decides which widgets belong to it.
 */
package com.torbedor.shell.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * Hosts the shell's app widgets under one host id.
 */
public class ShellAppWidgetHost extends AppWidgetHost {

	public ShellAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}
}
