package com.zoho.livechat.android.chatui;

/**
 * A department the visitor can pick; status is 1 when an operator of it is available.
 */
public class Department {
    private int status;
    private String id;
    private String name;

    public Department(int status, String id, String name) {
        this.status = status;
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}
