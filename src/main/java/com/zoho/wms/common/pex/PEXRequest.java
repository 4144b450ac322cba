/*
 * Holds the settings of one request for WmsService. Setters may be called after construction, and
 * send reads path, data, headers and handler when it posts.
 */
package com.zoho.wms.common.pex;

import java.util.Hashtable;

/**
 * One request to a chat service: a path relative to the service's base URL, its form data,
 * method, headers and the handler that receives its events.
 */
public class PEXRequest {
    private int service;
    private String path;
    private Hashtable data;
    private String method = "GET";
    private Hashtable<String, String> headers = new Hashtable<String, String>();
    private PEXEventHandler handler;

    /**
     * A null path is refused here, so getPath never returns null. data may be null.
     */
    public PEXRequest(int service, String path, Hashtable data) throws PEXException {
        if (path == null) {
            throw new PEXException("No path for the request");
        }
        this.service = service;
        this.path = path;
        this.data = data;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Null values are skipped because a Hashtable rejects them. A repeated name replaces the
     * earlier value.
     */
    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setHandler(PEXEventHandler handler) {
        this.handler = handler;
    }

    public int getService() {
        return service;
    }

    public String getPath() {
        return path;
    }

    public Hashtable getData() {
        return data;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns the live table, so changes made through it affect this request.
     */
    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public PEXEventHandler getHandler() {
        return handler;
    }
}
