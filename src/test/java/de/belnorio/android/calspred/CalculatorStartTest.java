/*
 * Starts the calculator activity and checks its first screen. The input field and result view
 * exist and the navigation row starts hidden as GONE. The keypad pager opens on its first page,
 * where the eval key reads "=" and already has a click listener, so it is wired up before any
 * input.
 */
package de.belnorio.android.calspred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.belnorio.android.calspredlight.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorStartTest {
    @Test
    public void startShowsInputResultNavigationAndKeypad() {
        Calculator calculator = Robolectric.setupActivity(Calculator.class);
        // Runs the work posted during startup, so the views are checked in their settled state.
        ShadowLooper.idleMainLooper();
        assertNotNull(calculator.findViewById(R.id.inputField));
        assertNotNull(calculator.findViewById(R.id.resultView));
        assertEquals(View.GONE, calculator.findViewById(R.id.navigationView).getVisibility());
        assertEquals(0, calculator.keypadView.getCurrentItem());
        TextView eval = calculator.keypadView.getChildAt(0).findViewById(R.id.eval);
        assertEquals("=", eval.getText().toString());
        assertTrue(eval.hasOnClickListeners());
    }
}
