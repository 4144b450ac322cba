/*
 * Declares the two no-argument callbacks an implementer must supply: onConnect and onDisconnect.
 */
package com.zoho.salesiqembed.android.handler;

public interface UTSConnectionInterface {
	 public void onConnect();
	 public void onDisconnect();
}
