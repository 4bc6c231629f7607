package com.torbedor.shell.adapters;

/**
 * What the current activity offers the input adapter, returned by IShellContext.getInputSupport().
 */
public interface IInputAdapterSupport {
}
