/*
 * Abstract adapter declaring network operations for subclasses to implement: opening a browser,
 * sharing text, starting and stopping a server, and returning an address.
 */
package com.torbedor.shell.adapters;

import java.net.InetAddress;

public abstract class NetworkAdapter extends Adapter {
	public NetworkAdapter(AdaptersHolder adaptersHolder) {
		super(adaptersHolder);
	}
	
	public abstract void openBrowser( String address );
	public abstract void ShareText( String subject, String text );
	public abstract void startServer();
	public abstract void stopServer();
	public abstract InetAddress uibAddress();
}
