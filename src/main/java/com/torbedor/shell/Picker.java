/*
 * Behaves exactly like Dialer, but is registered as its own activity class.
 */
package com.torbedor.shell;

public class Picker extends Dialer {
}
