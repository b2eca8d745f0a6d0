/*
 * Toggle key: a click calls Calculator.handleToggle(true) and a long click handleToggle(false);
 * nothing is registered when the button is null.
 */
package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class ToggleClickListener implements View.OnClickListener, View.OnLongClickListener {
	Calculator calculator;

	public ToggleClickListener(TextView toggleButton, EditText editText, Calculator calculator) {
		this.calculator = calculator;
		if (toggleButton != null) {
			toggleButton.setOnClickListener(this);
			toggleButton.setOnLongClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		calculator.handleToggle(true);
	}

	/**
	 * Returning true consumes the long press so no ordinary click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		calculator.handleToggle(false);
		return true;
	}
}
