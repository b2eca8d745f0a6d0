/*
 * Drawer toggle that asks the Calculator activity to rebuild its options menu each time the
 * navigation drawer finishes opening or closing.
 */
package de.belnorio.android.calspred;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

class CalculatorDrawerToggle extends androidx.appcompat.app.ActionBarDrawerToggle {
	final Calculator calculator;

	CalculatorDrawerToggle(Calculator calculator, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.calculator = calculator;
	}

	/**
	 * Overrides the superclass callback without calling it, so only the menu is invalidated here.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
		calculator.invalidateOptionsMenu();
	}

	@Override
	public void onDrawerClosed(View view) {
		calculator.invalidateOptionsMenu();
	}
}
