/*
 * Click listener that forwards each click, with its view, to Calculator.doOpenCell.
 */
package de.belnorio.android.calspred;

import android.view.View;

class CellOpenListener implements View.OnClickListener {
	final Calculator calculator;

	CellOpenListener(Calculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void onClick(View v) {
		calculator.doOpenCell(v);
	}
}
