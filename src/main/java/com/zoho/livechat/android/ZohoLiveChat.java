/*
 * Keeps the process-wide chat state in static fields and starts the chat. init stores the keys in
 * preferences and restores the saved screen name, embed name, chat id and visitor id. It then
 * installs a configured test certificate, closes any earlier push channel and starts the app key
 * lookup. An ActivityLifecycleCallbacks tracker points curactivity at the resumed screen and,
 * while screenshot mode is on, places a capture button on it. The nested Chat, Visitor and Admin
 * classes hold settings that the chat screen and LiveChatAdapter read.
 */
package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zoho.commons.ChatComponent;
import com.zoho.commons.SystemMessage;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.SystemUtil;
import com.zoho.livechat.android.utils.GetAppkeyDetailUtil;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Entry point of the live chat. The app calls init once from Application.onCreate; it stores the
 * app and access keys, then asks the chat server for the app's portal, the embed properties, and
 * opens the push channel. Chat.Show() opens the chat screen.
 */
public class ZohoLiveChat {
    /** System property with the app key; the access key and a test certificate likewise. */
    public static final String APPKEY_SETTING = "oneonone.chat.appkey";
    public static final String ACCESSKEY_SETTING = "oneonone.chat.accesskey";
    /** Path of an extra X.509 certificate the chat trusts besides the system ones (tests only). */
    public static final String TRUSTCERT_SETTING = "oneonone.chat.trustcert";

    public static String deskportalname;
    /**
     * Set by ActivityTracker on each resume and cleared only when that same activity is destroyed.
     * It is therefore null before the first resume and after the current screen goes away.
     */
    public static Activity curactivity;
    public static Activity prevactivity;
    /**
     * Cached copies of the prefs "screenname" and "embeduname". getPortalname and getEmbeduname
     * reload them lazily while they are null.
     */
    private static String screenname;
    private static String embeduname;
    /**
     * Records the application whose lifecycle callbacks are registered. Repeated init calls with
     * the same application therefore do not register a second tracker.
     */
    private static Application hooked;
    /**
     * Capture buttons currently placed on screens. removeAllScreenshotWindows detaches them and
     * empties the list.
     */
    private static ArrayList<View> screenshotwindows = new ArrayList<View>();

    /**
     * Starts the chat with the keys from the settings APPKEY_SETTING and ACCESSKEY_SETTING.
     */
    public static void init(Application application) {
        // A missing property becomes an empty string rather than null, so the prefs written by the
        // other init always hold a string.
        init(application, System.getProperty(APPKEY_SETTING, ""), System.getProperty(ACCESSKEY_SETTING, ""));
    }

    public static void init(Application application, String appkey, String accesskey) {
        LDChatConfig.appinstance = application;
        // DeviceConfig is initialised here, before getPreferences is called further down in this
        // method.
        DeviceConfig.initialize(application);
        ImageUtils.INSTANCE.Initialize(application);
        // Runs before the lookup at the end of init, so the first request already uses the
        // configured trust.
        trustConfiguredCertificate();
        // Any channel from an earlier init is closed and wanted is cleared, so the status starts
        // from DISCONNECTED.
        LiveChatAdapter.hold();
        DeviceConfig.setChatUILive(false);
        // Cleared here; the tracker sets it again on the next resume.
        curactivity = null;
        SharedPreferences prefs = DeviceConfig.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("salesiq_appkey", appkey);
        editor.putString("salesiq_accesskey", accesskey);
        // commit writes synchronously, so both keys are stored before the lookup thread starts
        // below.
        editor.commit();
        screenname = prefs.getString("screenname", null);
        embeduname = prefs.getString("embeduname", null);
        // A missing chat id or visitor id is stored as "resend". onWMSConnect only rejoins when
        // the chat id differs from that value.
        LDChatConfig.setChatId(prefs.getString("chatid", "resend"));
        LDChatConfig.setVisId(prefs.getString("visid", "resend"));
        LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.NOTOPEN);
        // Registering only when the application changes keeps a single ActivityTracker per
        // application.
        if (hooked != application) {
            hooked = application;
            application.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        // Starts the chain that opens the channel: the handler's onAPPKeyGot requests the embed
        // properties, and onPXREmbedProps then calls connectToWMS.
        new GetAppkeyDetailUtil(LiveChatAdapter.getDefaultHandler()).start();
    }

    /**
     * With TRUSTCERT_SETTING set, HTTPS and TLS sockets of this process also accept that
     * certificate. Without it nothing changes.
     */
    private static void trustConfiguredCertificate() {
        String path = System.getProperty(TRUSTCERT_SETTING);
        // An unset or empty property returns at once and leaves the default TLS setup untouched.
        if (path == null || path.length() == 0) {
            return;
        }
        try {
            // The file must hold one X.509 certificate. A missing file, a parse failure or another
            // certificate type is caught below before the defaults are replaced.
            InputStream in = new FileInputStream(path);
            final X509Certificate extra = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            in.close();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            tmf.init((KeyStore) null);
            X509TrustManager system = null;
            // The last X509TrustManager the factory returns becomes the fallback for every check
            // except the configured certificate.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    system = (X509TrustManager) tm;
                }
            }
            final X509TrustManager fallback = system;
            X509TrustManager both = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    fallback.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The system check is skipped only when the chain's leaf equals the configured
                    // certificate. Even then, checkValidity throws if the current time is outside
                    // that certificate's validity dates.
                    if (chain != null && chain.length > 0 && chain[0].equals(extra)) {
                        chain[0].checkValidity();
                        return;
                    }
                    fallback.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] system = fallback.getAcceptedIssuers();
                    // The result is the system issuers with the extra certificate appended as the
                    // last element; for example, 150 issuers give an array of 151.
                    X509Certificate[] all = new X509Certificate[system.length + 1];
                    System.arraycopy(system, 0, all, 0, system.length);
                    all[system.length] = extra;
                    return all;
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{both}, null);
            // Both defaults are replaced because HttpsURLConnection keeps its own default socket
            // factory, separate from the default SSLContext.
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPortalname() {
        // Reloads from prefs only while the cache is null and DeviceConfig has a context. Show
        // treats a null result as a cue to run the app key lookup again.
        if (screenname == null && DeviceConfig.getContext() != null) {
            screenname = DeviceConfig.getPreferences().getString("screenname", null);
        }
        return screenname;
    }

    public static void setScreenname(String name) {
        screenname = name;
    }

    public static String getEmbeduname() {
        // Reloads from prefs in the same way as getPortalname.
        if (embeduname == null && DeviceConfig.getContext() != null) {
            embeduname = DeviceConfig.getPreferences().getString("embeduname", null);
        }
        return embeduname;
    }

    public static void setEmbeduname(String name) {
        embeduname = name;
    }

    /**
     * The chat is not available in this app (refused version or embed): an open chat screen
     * closes.
     */
    public static void removeChatView(Activity activity) {
        // Only the chat screen is finished. A null or any other activity is ignored, because
        // instanceof is false for null.
        if (activity instanceof LiveChatActivity) {
            activity.finish();
        }
    }

    /**
     * The app has no floating chat bubble, so there is no badge to redraw; the unread count stays
     * in LDChatConfig.unreadmessages and the pref "unreadMessages".
     */
    public static void refreshChatBubble() {
        setUnreadinChatBubble();
    }

    public static void setUnreadinChatBubble() {
        // Skipped while DeviceConfig has no context, so no preferences are touched then.
        if (DeviceConfig.getContext() != null) {
            DeviceConfig.getPreferences().edit().putInt("unreadMessages", LDChatConfig.unreadmessages).commit();
        }
    }

    public static void removeAllScreenshotWindows() {
        // Removes each button from the ViewGroup that holds it; a button that is already detached
        // is simply dropped from the list.
        for (View v : screenshotwindows) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        screenshotwindows.clear();
    }

    /**
     * While screenshot mode is on, every resumed screen of the app gets a capture button. The
     * capture goes to SystemUtil.screenurl and the chat screen opens again to share it.
     */
    private static void addScreenshotWindow(final Activity activity) {
        // The chat screen itself never gets a capture button.
        if (activity instanceof LiveChatActivity) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        // A content root that is not a FrameLayout gets no button.
        if (!(content instanceof FrameLayout)) {
            return;
        }
        final FrameLayout frame = (FrameLayout) content;
        final Button capture = new Button(activity);
        capture.setText(activity.getString(com.zoho.livechat.android.utils.ResourceUtil.getResourceIdByName(
                com.zoho.livechat.android.utils.ResourceUtil.getPackageName(), "string", "livechat_footer_button_sharescreenshot")));
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are removed before drawing, so they do not appear in the captured
                // image.
                removeAllScreenshotWindows();
                View root = activity.getWindow().getDecorView();
                try {
                    // Math.max keeps the bitmap at least 1x1, because createBitmap throws for a
                    // zero width or height, as a view has before its first layout.
                    Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(shot));
                    // The JPEG is written at quality 90 to the image cache, and screenurl is set
                    // only after the stream closes. On any failure screenurl keeps its old value,
                    // but the chat screen still opens.
                    java.io.File file = ImageUtils.INSTANCE.fileCache.getFile("Screenshot_" + System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    SystemUtil.screenurl = file;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(activity, LiveChatActivity.class);
                // SINGLE_TOP reuses the chat screen when it is already on top instead of stacking
                // another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        });
        // The button is wrapped to its text and pinned to the bottom end corner of the content
        // frame.
        frame.addView(capture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        screenshotwindows.add(capture);
    }

    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            curactivity = activity;
            if (SystemUtil.istakescreenshot) {
                // Every earlier button is removed before one is added, so this path leaves at most
                // one capture button at a time.
                removeAllScreenshotWindows();
                addScreenshotWindow(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed screen is still the current one, so a newer screen
            // that has already resumed is kept.
            if (curactivity == activity) {
                curactivity = null;
            }
        }
    }

    public static class Chat {
        private static Locale language;
        private static String title;
        private static String deptname;
        private static Bitmap visitorimage;
        /**
         * A component missing from this table counts as visible in isVisible.
         */
        private static Hashtable<ChatComponent, Boolean> components = new Hashtable<ChatComponent, Boolean>();
        private static Hashtable<SystemMessage, String> messages = new Hashtable<SystemMessage, String>();
        private static Hashtable<MbedableComponent, Boolean> embedded = new Hashtable<MbedableComponent, Boolean>();

        /**
         * Opens the chat screen from the current screen (or as a new task), reopening the
         * connection if it is down.
         */
        public static void Show() {
            // Prefers the current screen so the chat stacks on top of it. Otherwise the
            // application context is used, which needs NEW_TASK below.
            Context context = curactivity != null ? curactivity : LDChatConfig.appinstance;
            if (context == null) {
                return;
            }
            // With no portal, the app key lookup restarts and its handler chain opens the channel.
            // With a portal, a dropped channel reconnects only if the embed is allowed and the
            // pref "emprops" exists.
            if (getPortalname() == null) {
                new GetAppkeyDetailUtil(LiveChatAdapter.getDefaultHandler()).start();
            } else if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.DISCONNECTED && LiveChatUtil.isEmbedAllowed()
                    && DeviceConfig.getPreferences().contains("emprops")) {
                LDChatConfig.connectToWMS();
            }
            Intent intent = new Intent(context, LiveChatActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        /**
         * Shows or hides an embedded component; hiding the chat closes an open chat screen.
         */
        public static void setVisibility(MbedableComponent component, boolean visible) throws ClassNotFoundException {
            embedded.put(component, visible);
            if (component == MbedableComponent.CHAT && !visible) {
                // removeChatView closes the screen only when curactivity is the chat screen.
                removeChatView(curactivity);
            }
        }

        public static Locale getLanguage() {
            return language;
        }

        public static String getTitle() {
            return title;
        }

        public static boolean isVisible(ChatComponent component) {
            Boolean visible = components.get(component);
            // Null counts as true, so every component is visible until set otherwise.
            return visible == null || visible;
        }

        public static Bitmap getVisitorImage() {
            return visitorimage;
        }

        public static String getMessage(SystemMessage message) {
            // Null for a message that has no replacement text.
            return messages.get(message);
        }

        public static String getDeptName() {
            return deptname;
        }
    }

    public static class Visitor {
        private static String name;
        private static String email;
        private static String question;

        public static String getName() {
            return name;
        }

        public static String getEmail() {
            return email;
        }

        public static String getQuestion() {
            return question;
        }
    }

    public static class Admin {
        private static ChatActivityInterface chathandler;

        /**
         * Null until a handler is set; every caller in LiveChatAdapter checks for null before
         * using it.
         */
        public static ChatActivityInterface getChathandler() {
            return chathandler;
        }
    }
}
