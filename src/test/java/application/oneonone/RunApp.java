package application.oneonone;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its users do (the launcher activity the manifest names) under Robolectric,
 * against the stub servers (TestApp starts them), outside the test suite:
 *   mvn -q test-compile exec:exec@run-app [-Dsteps=login,login_email_et=a@b.c,signin_bt]
 * Each step either types (id=text) or clicks (id), in order; then it prints the visible view tree
 * and writes target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    static {
        UncaughtExceptions.install();
    }

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver().launch();
        System.out.println("Started " + app.current.getClass().getName());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isBlank()) continue;
            int eq = step.indexOf('=');
            if (eq > 0) {
                app.type(step.substring(0, eq).trim(), step.substring(eq + 1));
                System.out.println("type " + step);
            } else {
                app.click(step.trim());
                System.out.println("click " + step + " -> " + app.current.getClass().getSimpleName());
            }
        }
        System.out.print(app.tree());
        File png = Screenshots.save(app.current, "target/screenshots/app.png");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
