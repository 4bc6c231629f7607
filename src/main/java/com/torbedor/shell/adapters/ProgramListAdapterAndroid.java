/*
 * Declares only static native methods, implemented outside Java, for putting, selecting and
 * deleting launcher items and for marking the begin and end of a transaction. The class holds no
 * state and has no Java logic, so all behaviour lives in the native side.
 */
package com.torbedor.shell.adapters;

public class ProgramListAdapterAndroid {
	public static native void launcherBeginTransaction();
	public static native void launcherEndTransaction();
	public static native void launcherDelete( String action );
	
	public static native void launcherPut(String itemKey, String action, String packageName, String className, String categoriesString, String title, boolean appIcon, int bckColorIndex );
	public static native void launcherSelect(String itemKey, String action, String packageName, String className, String categoriesString, String title, boolean appIcon, int selectionColorIndex );
	public static native void launcherSelectDraft( String tileData, String noAppIconImgAsFile, int noAppIconTextColor, int noAppIconBckColorIndex );
}
