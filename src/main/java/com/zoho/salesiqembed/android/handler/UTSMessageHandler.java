/*
 * Base handler whose onMessage ignores its arguments; MyUTSMessageHandler overrides it to act on
 * responses.
 */
package com.zoho.salesiqembed.android.handler;

public class UTSMessageHandler {

	public void onMessage(int status, Object response){

    }
}
