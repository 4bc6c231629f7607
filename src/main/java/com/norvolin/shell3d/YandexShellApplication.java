package com.norvolin.shell3d;

import com.torbedor.shell.ShellApplication;

/**
 * The shell's application class, as the manifest names it.
 */
public class YandexShellApplication extends ShellApplication {
}
