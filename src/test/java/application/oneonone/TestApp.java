package application.oneonone;

import activities.MyApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import utils.session.SessionStore;

/**
 * The app's own Application, with the stub servers started first (robolectric.properties names
 * it), so the settings point at them before the app reads them.
 */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        Servers.start();
        forgetEarlierBroadcastReceivers();
        // a new process starts with no session in memory; the sandbox keeps static state between tests
        SessionStore.getInstance().setSession(null);
        super.onCreate();
    }

    /**
     * Each test is a new start of the app, but LocalBroadcastManager is a static singleton that
     * would keep the receivers of the screens an earlier test left open.
     */
    private static void forgetEarlierBroadcastReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
