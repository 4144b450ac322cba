/*
 * Turns a push-notification data map into a chat event: when the UI is not live and the map's
 * addInfo string parses into a table holding chid, that table is handed to a MyUTSMessageHandler
 * with status -1. Any exception along the way is printed and swallowed.
 */
package com.zoho.salesiqembed.android;

import android.content.Context;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.salesiqembed.android.handler.MyUTSMessageHandler;
import com.zoho.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.Map;

public class NotificationService {

    public static void handleNotification(Context context ,Map data ,int operation) {
        if (data != null && !data.isEmpty()) {
            try{
                // While the UI is live, the notification is dropped entirely.
                if(DeviceConfig.getUILive()){
                    return;
                }
                if(data.containsKey("addInfo")){
                    String addInfo = (String) data.get("addInfo");
                    if(addInfo != null) {
                        // The parsed value is cast to Hashtable; any other type throws
                        // ClassCastException, which the catch below absorbs.
                        Hashtable ob = (Hashtable) HttpDataWraper.getObject(addInfo);
                        if(ob.containsKey("chid")){
                            // A null callback means trigger callbacks are skipped; status -1 also
                            // keeps the status 0 or 1 branches of onMessage from running if the
                            // table turns out to take the non-chid path.
                            MyUTSMessageHandler handler = new MyUTSMessageHandler(null);
                            handler.onMessage(-1, ob);
                        }
                    }

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

    }
}
