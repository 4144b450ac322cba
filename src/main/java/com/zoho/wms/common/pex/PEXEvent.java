package com.zoho.wms.common.pex;

/**
 * Describes the request or task an event belongs to.
 */
public class PEXEvent {
    private String name;
    private String path;

    public PEXEvent(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @Override
    public String toString() {
        return "PEXEvent[" + name + " " + path + "]";
    }
}
