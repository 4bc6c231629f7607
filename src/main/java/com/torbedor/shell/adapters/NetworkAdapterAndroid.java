package com.torbedor.shell.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norvolin.programlist.ProgramsUtil;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Android network operations. The adapter's context is the Application context, so the activities
 * it starts run in a new task. The server that startServer and stopServer stand for, and its
 * protocol, are not in the tree: they only log.
 */
public class NetworkAdapterAndroid extends NetworkAdapter {
	private static final Logger logger = Loggers.getLogger( NetworkAdapterAndroid.class );

	private Context context;

	public NetworkAdapterAndroid(AdaptersHolder adaptersHolder) {
		super(adaptersHolder);
	}

	@Override
	protected void onCreate( Context context, NativeCallbacks nativeCallbacks ) {
		this.context = context;
	}

	@Override
	public void openBrowser( String address ) {
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( address ) );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		ProgramsUtil.startActivitySafely( context, intent );
	}

	@Override
	public void ShareText( String subject, String text ) {
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( Intent.EXTRA_SUBJECT, subject );
		intent.putExtra( Intent.EXTRA_TEXT, text );
		Intent chooser = Intent.createChooser( intent, null );
		chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		ProgramsUtil.startActivitySafely( context, chooser );
	}

	@Override
	public void startServer() {
		logger.d( "startServer" );
	}

	@Override
	public void stopServer() {
		logger.d( "stopServer" );
	}

	/**
	 * The device's address on the Wi-Fi network, where a server on it is reached; null when Wi-Fi
	 * has no address.
	 */
	@Override
	public InetAddress uibAddress() {
		WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
		WifiInfo info = wifiManager.getConnectionInfo();
		int ip = info != null ? info.getIpAddress() : 0;
		if ( ip == 0 ) {
			return null;
		}
		// getIpAddress gives the first byte of the address in the lowest bits
		byte[] address = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress( address );
		} catch ( UnknownHostException e ) {
			return null;
		}
	}
}
