/*
 * Implements ChatInterface as a set of no-op callbacks: every method returns at once without
 * reading its arguments or touching shared state. Calls can therefore come in any order and any
 * number of times, and reaction to an event requires filling in or overriding the matching method.
 */
package com.zoho.messenger.api.handler;

import com.zoho.messenger.api.constants.UserStatus;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChannelHandler implements ChatInterface {
    /**
     * The last parameter is named ou here rather than params, but like every other argument it is
     * ignored.
     */
    public void onMessage(String chid, String eid, String cn, String msg, Object ba, String tims, String lid, Boolean silent, String mr, Object mf, String ir, Hashtable ou) {

    }

    public void onAttachment(String chid, String eid, String cn, Object ba, String ratt, String fmap, String fs, boolean isimg, String st, String tims, String lid, Hashtable params) {

    }

    public void onJoin(String chid, String eid, String cn, ArrayList rlist, String tims, String mr, String lid) {

    }

    public void onInvite(String chid, String eid, String cn) {

    }

    public void onRemove(String chid, String eid, String cn) {

    }

    public void onMemberIn(String chid, String eid, String cn, UserStatus ue) {

    }

    public void onMemberOut(String chid, String eid, String cn, UserStatus ue) {

    }

    public void onIdle(String chid, String eid) {

    }

    public void onTextEntered(String chid, String eid) {

    }

    public void onTyping(String chid, String eid) {

    }

    public void onInfoMessage(String chid, String eid, String cn, String data, String mt, String lid, Object ol, String ml, Object otherData) {

    }

    @Override
    public void onTitleChange(String chid, String eid, String cn, String title) {

    }

    @Override
    public void onMembersAdded(String chid, String eid, String cn, ArrayList arrayList, String tims, String lid) {

    }

    @Override
    public void onMembersDeleted(String chid, String eid, String cn, ArrayList arrayList, String tims, String lid) {

    }
}
