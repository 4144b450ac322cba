package com.zoho.wms.common.pex;

/**
 * Task types the chat server accepts.
 */
public class PEXTaskTypes {
    public static final String ANNON_CHAT_MSG = "ANNON_CHAT_MSG";
}
