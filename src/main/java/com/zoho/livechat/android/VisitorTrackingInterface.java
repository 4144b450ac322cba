/*
 * Empty interface with no methods; implementing it adds no obligations.
 */
package com.zoho.livechat.android;

public interface VisitorTrackingInterface
{
}
