/*
 * Toggles the calculator's popup when a touch gesture ends. Every event is first handed to the
 * background detector whenever the soft keyboard preference is off.
 */
package de.belnorio.android.calspred;

import android.view.MotionEvent;
import android.view.View;

/**
 * This class listens to touches and toggles the popup when a touch ends.
 */
public class CalcTouchListener implements View.OnTouchListener {
    
    public CalcTouchListener (Calculator calc) {
        calculator = calc;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!Preferences.getSoftKeyBoard(calculator)) calculator.backgroundDetector(event);
        // Only ACTION_UP can toggle. Returning false on every path leaves the event for the view's
        // own handling.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return false;
        if (calculator.popup == null) return false;
        
        if (calculator.popup.isShowing()) {
            calculator.hidePopup();
        } else {
            calculator.showPopup();
        }
        return false;
    }
    
    final Calculator calculator;
}
