package com.zoho.wms.common.exception;

/**
 * A request could not be turned into an event for the chat server.
 */
public class WMSEventException extends Exception {
    public WMSEventException(String message) {
        super(message);
    }
}
