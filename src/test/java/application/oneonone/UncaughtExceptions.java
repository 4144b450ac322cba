package application.oneonone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * On a device the runtime always has a default uncaught-exception handler, and Crashlytics hands
 * exceptions on to it. A test JVM has none, and then Crashlytics ends the JVM; this listener gives
 * the test JVM one that prints the exception (surefire registers it before the first test).
 */
public class UncaughtExceptions extends RunListener {
    static void install() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @Override
    public void testRunStarted(Description description) {
        install();
    }
}
