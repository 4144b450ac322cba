package com.zoho.wms.common.pex;

/**
 * A PEX request or task is not valid or cannot be queued.
 */
public class PEXException extends Exception {
    public PEXException(String message) {
        super(message);
    }
}
