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
        // Each test is a new process: the session kept in memory by an earlier test is gone.
        SessionStore.getInstance().setSession(null);
        super.onCreate();
    }
}
