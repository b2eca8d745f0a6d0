package de.belnorio.android.calspred;

import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a text as a short message. Run off the main thread, it hands itself to the view's thread.
 */
public class MessageTask implements Runnable {

    public MessageTask(View view, String text, int millis) {
        this.view = view;
        this.text = text;
        this.millis = millis;
    }

    @Override
    public void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post(this);
            return;
        }
        // A short toast lasts about two seconds, a long one longer.
        Toast.makeText(view.getContext(), text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private final View view;
    private final String text;
    private final int millis;
}
