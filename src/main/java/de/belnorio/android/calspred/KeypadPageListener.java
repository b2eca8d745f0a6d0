/*
 * Pager listener that picks the keypad layout for the selected page and rebuilds the keypad; each
 * page change first hides the soft keyboard for the input field's window.
 */
package de.belnorio.android.calspred;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import de.belnorio.android.calspredlight.R;

class KeypadPageListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
	final Calculator calculator;

	KeypadPageListener(Calculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		InputMethodManager imm = (InputMethodManager) calculator.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(calculator.inputField.getWindowToken(), 0);
		// Pages 0 to 3 map to the standard, qwertz, cellspred and unitsel layouts; any other
		// position keeps the current layout but still rebuilds.
		switch (position) {
		case 0:
			calculator.keypadLayout = R.layout.standard_keypad;
			break;
		case 1:
			calculator.keypadLayout = R.layout.qwertz_keypad;
			break;
		case 2:
			calculator.keypadLayout = R.layout.cellspred;
			break;
		case 3:
			calculator.keypadLayout = R.layout.unitsel;
			break;
		}
		if (calculator.keypadView != null)
			calculator.updateKeypad();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
