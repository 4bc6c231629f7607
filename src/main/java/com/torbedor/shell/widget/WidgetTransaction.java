package com.torbedor.shell.widget;

/**
 * A batch of widget changes that the engine builds and hands to
 * ShellContext.IShellContext.postApplyTransaction. Its operations and apply(WidgetController2) come
 * with the widget layer.
 */
public class WidgetTransaction {
}
