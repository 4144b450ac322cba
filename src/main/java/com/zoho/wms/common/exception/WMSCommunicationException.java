package com.zoho.wms.common.exception;

/**
 * The connection to the chat server failed.
 */
public class WMSCommunicationException extends Exception {
    public WMSCommunicationException(String message) {
        super(message);
    }
}
