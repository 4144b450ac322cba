package com.zoho.wms.common.pex;

/**
 * Receives the events of one PEX request or task, in the order onBeforeSend, onProgress,
 * onSuccess, onComplete, or onFailure / onTimeOut when it fails.
 */
public interface PEXEventHandler {
    void onBeforeSend(PEXEvent event);

    void onComplete(PEXResponse response, boolean isFinal);

    void onFailure(PEXError error);

    void onProgress(PEXResponse response);

    void onSuccess(PEXResponse response);

    void onTimeOut(PEXEvent event);
}
