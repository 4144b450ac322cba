package com.zoho.wms.common.pex;

/**
 * The parsed reply of a PEX request: a Hashtable whose "d" entry holds the server's answer.
 */
public class PEXResponse {
    private Object data;

    public PEXResponse(Object data) {
        this.data = data;
    }

    public Object get() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
