package de.belnorio.android.calspred.combiner;

/**
 * The counterpart of MinCombiner for max(): of two numbers the larger is kept.
 */
public class MaxCombiner extends MinCombiner {
    @Override
    protected boolean keepsFirst(int comparison) {
        return comparison >= 0;
    }
}
