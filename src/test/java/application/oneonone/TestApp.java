package application.oneonone;

import activities.MyApplication;
import utils.session.SessionStore;

/**
 * The app's own Application, with the stub servers started first (robolectric.properties names
 * it), so the settings point at them before the app reads them.
 */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        Servers.start();
        // a new process starts with no session in memory; the sandbox keeps static state between tests
        SessionStore.getInstance().setSession(null);
        super.onCreate();
    }
}
