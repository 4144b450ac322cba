package com.zoho.livechat.android;

public enum MbedableComponent {
    CHAT
}
