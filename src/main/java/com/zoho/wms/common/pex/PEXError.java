package com.zoho.wms.common.pex;

/**
 * A failed PEX request: the local error text and, when the server answered, its reply.
 */
public class PEXError {
    private String message;
    private String remoteMessage;

    public PEXError(String message, String remoteMessage) {
        this.message = message;
        this.remoteMessage = remoteMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getRemoteMessage() {
        return remoteMessage;
    }

    public String getString() {
        return remoteMessage != null ? remoteMessage : message;
    }

    @Override
    public String toString() {
        return "PEXError[" + message + (remoteMessage != null ? ", " + remoteMessage : "") + "]";
    }
}
