/*
 * Runnable that calls Calculator.applyState with the flag fixed at construction, so the call can
 * be posted or run later.
 */
package de.belnorio.android.calspred;

public class StateRunnable implements Runnable {
	final Calculator calculator;
	final boolean enabled;

	public StateRunnable(Calculator calculator, boolean enabled) {
		this.calculator = calculator;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		calculator.applyState(enabled);
	}
}
