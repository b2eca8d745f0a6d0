package de.belnorio.android.calspred;

/**
 * This is part of the evaluation process.
 */
public class RecalcTask implements Runnable {
    
    /**
     * Wraps recalculate so it can be posted as a Runnable.
     */
    public RecalcTask (Calculator calc) {
        calculator = calc;
    }

    @Override
    public void run() {
    	calculator.recalculate();
    }
    
    final Calculator calculator;
}
