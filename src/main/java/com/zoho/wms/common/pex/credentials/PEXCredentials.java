package com.zoho.wms.common.pex.credentials;

import java.util.Hashtable;

/**
 * A credential sent with PEX requests: the token, its type and named extra information.
 */
public class PEXCredentials {
    private String token;
    private int type;
    private Hashtable<String, String> info = new Hashtable<String, String>();

    public PEXCredentials(String token, int type) {
        this.token = token;
        this.type = type;
    }

    protected void addInfo(String key, String value) {
        info.put(key, value);
    }
}
