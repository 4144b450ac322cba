package com.zoho.livechat.android;

/**
 * Interim: the chat component is being brought into the build (issue 11); until then it only
 * records what the app asks of it.
 */
public class ZohoLiveChat {
    public static class Chat {
        public static boolean chatVisible = true;

        public static void setVisibility(MbedableComponent component, boolean visible) throws ClassNotFoundException {
            if (component == MbedableComponent.CHAT)
                chatVisible = visible;
        }

        public static void Show() {
        }
    }
}
