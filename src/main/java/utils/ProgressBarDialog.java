package utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner that shows itself as soon as it is made; callers only dismiss it, often from an
 * OkHttp thread or after the screen that made it has gone.
 */
public class ProgressBarDialog extends Dialog {

    public ProgressBarDialog(Context context) {
        this(context, false);
    }

    public ProgressBarDialog(Context context, boolean cancelable) {
        super(context);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
        show();
    }

    @Override
    public void dismiss() {
        try {
            if (isShowing())
                super.dismiss();
        } catch (IllegalArgumentException e) {
            // the window has already gone with its activity
        }
    }
}
