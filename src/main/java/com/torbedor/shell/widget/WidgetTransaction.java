package com.torbedor.shell.widget;

/**
 * A batch of widget changes from the engine, handed over through IShellContext.postApplyTransaction.
 */
public class WidgetTransaction {
}
