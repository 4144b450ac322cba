/*
 * Declares the callbacks for a chat's title change and for members added to or removed from a
 * chat, each keyed by chid.
 */
package com.zoho.messenger.api.handler;

import java.util.ArrayList;

/**
 * Chat events a messenger handler receives.
 */
public interface ChatInterface {
    void onTitleChange(String chid, String eid, String cn, String title);

    void onMembersAdded(String chid, String eid, String cn, ArrayList arrayList, String tims, String lid);

    void onMembersDeleted(String chid, String eid, String cn, ArrayList arrayList, String tims, String lid);
}
