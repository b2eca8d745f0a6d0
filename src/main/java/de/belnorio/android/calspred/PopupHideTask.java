package de.belnorio.android.calspred;

import android.view.MotionEvent;
import android.view.View;

/**
 * This task hides the popup if it is still showing;
 * a touch cancels the pending task.
 */
public class PopupHideTask implements Runnable, View.OnTouchListener {
    
    public PopupHideTask (Calculator calc) {
        calculator = calc;
    }
    /**
     * A touch removes any pending posting of this task, which cancels a delayed hide. The touch
     * itself is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
    	calculator.handler.removeCallbacks(this);
    	return false;
    }
    @Override
    public void run() {
        // By the time a delayed run happens the popup may be null or already hidden.
        if (calculator.popup != null && calculator.popup.isShowing())
            calculator.hidePopup();
    }
    
    final Calculator calculator;
}
