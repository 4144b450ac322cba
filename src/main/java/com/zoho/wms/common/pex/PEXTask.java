package com.zoho.wms.common.pex;

import java.util.Hashtable;

/**
 * One task for the chat server, named by a PEXTaskTypes value, with its parameters.
 */
public class PEXTask {
    private String type;
    private Hashtable<String, String> params;
    private PEXEventHandler handler;

    public PEXTask(String type, Hashtable<String, String> params) {
        this.type = type;
        this.params = params;
    }

    public void setHandler(PEXEventHandler handler) {
        this.handler = handler;
    }

    public String getType() {
        return type;
    }

    public Hashtable<String, String> getParams() {
        return params;
    }

    public PEXEventHandler getHandler() {
        return handler;
    }
}
