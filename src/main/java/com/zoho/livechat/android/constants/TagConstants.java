/*
 * Holds a shared tag string kept under a single constant.
 */
package com.zoho.livechat.android.constants;

public class TagConstants {
    public static final String SALESIQUI = "salesiqui";
}
