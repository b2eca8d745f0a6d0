/*
 * Navigation button that switches the Calculator's navigation mode, shows or hides its navigation
 * view and sets its own background to match. A non-null button gets click and long-click handling
 * and is added to Calculator.navigationButtons.
 */
package de.belnorio.android.calspred;

import android.view.View;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

class NavigationButtonListener implements View.OnClickListener, View.OnLongClickListener {
	private final TextView button;
	Calculator calculator;

	public NavigationButtonListener(TextView button, Calculator calculator) {
		this.calculator = calculator;
		this.button = button;
		if (button != null) {
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			calculator.navigationButtons.add(this);
		}
	}

	TextView getButton() {
		return button;
	}

	@Override
	public void onClick(View view) {
		// A click from Fixed or Yes goes to No and hides the view; from any other mode it goes to
		// Yes and shows it.
		if (calculator.navigationMode == Tristate.Fixed || calculator.navigationMode == Tristate.Yes) {
			calculator.navigationMode = Tristate.No;
			calculator.hideNavigation(calculator.navigationView);
			button.setBackgroundResource(R.drawable.navigation_button);
		} else {
			calculator.navigationMode = Tristate.Yes;
			calculator.showNavigation(calculator.navigationView);
			button.setBackgroundResource(R.drawable.navigation_button_selected);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// A long click pins the mode at Fixed; returning true consumes the press so no click
		// follows.
		calculator.navigationMode = Tristate.Fixed;
		calculator.showNavigation(calculator.navigationView);
		button.setBackgroundResource(R.drawable.navigation_button_fix);
		return true;
	}
}
