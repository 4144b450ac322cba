/*
 * Implements UTSConnectionInterface with empty connect and disconnect callbacks, so both events do
 * nothing.
 */
package com.zoho.salesiqembed.android.handler;

public class UTSConnectionHandler implements UTSConnectionInterface {

	@Override
	public void onConnect() {

	}

	@Override
	public void onDisconnect() {

	}

}
