/*
 * Evaluates the current input when the evaluate button is clicked. A long click first replaces the
 * input with the displayed result, so the previous answer is evaluated again. Any exception from
 * evaluation is logged, and its message is shown in the result view instead.
 */
package de.belnorio.android.calspred;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This button handler evaluates the current input.
 */

class EvalListener implements View.OnClickListener, View.OnLongClickListener {
    public EvalListener(TextView evalButton, EditText edit, Calculator calc) {
        calculator = calc;
        editText = edit;
        if (evalButton != null) {
            evalButton.setOnClickListener(this);
            evalButton.setOnLongClickListener(this);
        }
    }
    
    /** Evaluates the input */
    @Override
    public void onClick(View v) {
           try {
               calculator.evaluate(true);
               calculator.refresh();
           } catch (Exception e) {
               Log.e ("SunCALC", e.getMessage(), e);
               calculator.resultView.setText(e.getMessage());
           }
    }
    
    /** Copies the output text into the input and evaluates it */
    public boolean onLongClick (View v) {
        editText.setText(calculator.resultView.getText());
        // Delegating to onClick gives the copied text the same evaluation, refresh and error
        // handling as a plain click.
        onClick(v);
        return true;
    }
    
    Calculator calculator;
    private final EditText editText;
}
