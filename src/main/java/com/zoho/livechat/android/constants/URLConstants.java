package com.zoho.livechat.android.constants;

public class URLConstants {
    public static final String CLEARNOTIFICATION = "/resetbadgecount.sdk";
    /** Chat server host[:port]; the system property oneonone.chat.host overrides it. */
    public static final String SERVERDOMAIN = System.getProperty("oneonone.chat.host", "salesiq.zoho.com");
    public static final String SERVERURL = "https://"+SERVERDOMAIN;
}
