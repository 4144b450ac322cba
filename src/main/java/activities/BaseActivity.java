package activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base classes of the app's activities.
 */
public class BaseActivity {

    /**
     * An AppCompat activity, so the AppCompat dialogs and fragments used everywhere work in it.
     */
    public static class ExceptionFragmentActivity extends AppCompatActivity {
    }
}
