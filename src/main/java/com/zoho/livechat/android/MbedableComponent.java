package com.zoho.livechat.android;

/**
 * Embedded chat components the app can show or hide.
 */
public enum MbedableComponent {
    CHAT
}
