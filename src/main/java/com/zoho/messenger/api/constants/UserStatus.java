package com.zoho.messenger.api.constants;

/**
 * Presence of a chat member, as passed to onMemberIn and onMemberOut.
 */
public enum UserStatus {
    ONLINE, IDLE, OFFLINE
}
