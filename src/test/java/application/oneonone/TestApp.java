package application.oneonone;

import activities.MyApplication;

/**
 * The app's own Application, with the stub servers started first (robolectric.properties names
 * it), so the settings point at them before the app reads them.
 */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        Servers.start();
        super.onCreate();
    }
}
