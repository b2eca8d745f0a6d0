/*
 * Click listener that forwards each click, with its view, to Calculator.doOpenStandard.
 */
package de.belnorio.android.calspred;

import android.view.View;

class StandardOpenListener implements View.OnClickListener {
	final Calculator calculator;

	StandardOpenListener(Calculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void onClick(View v) {
		calculator.doOpenStandard(v);
	}
}
