/*
 * Click listener that forwards each click, with its view, to Calculator.doOpenQwertz.
 */
package de.belnorio.android.calspred;

import android.view.View;

class QwertzOpenListener implements View.OnClickListener {
	final Calculator calculator;

	QwertzOpenListener(Calculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void onClick(View v) {
		calculator.doOpenQwertz(v);
	}
}
