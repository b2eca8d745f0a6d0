/*
 * Click listener that forwards each click, with its view, to Calculator.doOpenUnitFunctions.
 */
package de.belnorio.android.calspred;

import android.view.View;

class UnitOpenListener implements View.OnClickListener {
	final Calculator calculator;

	UnitOpenListener(Calculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void onClick(View v) {
		calculator.doOpenUnitFunctions(v);
	}
}
