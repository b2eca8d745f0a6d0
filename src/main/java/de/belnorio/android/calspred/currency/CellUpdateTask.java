/*
 * Refreshes the views of one cell. The constructor tags the first view with the task, so a newer
 * task for that view retires older ones, which run and ResultRenderer detect by comparing the tag.
 * A live run builds a per-run CurrencyFunctions and queues a ResultRenderer on the owner's
 * executor.
 */
package de.belnorio.android.calspred.currency;

import android.view.View;

import de.belnorio.android.calspred.CellKey;
import de.belnorio.android.calspredlight.R;

public class CellUpdateTask implements Runnable {
    private final View[] views;
    private final CellKey cell;
    final CurrencyFunctions owner;
    private long startTime;
    private long remaining;
    private long interval;

    public CellUpdateTask(CurrencyFunctions owner, long remaining, long interval, View... views) {
        this.owner = owner;
        this.startTime = System.currentTimeMillis();
        this.views = views;
        views[0].setTag(R.id.update, this);
        // Read once; a first view without a cell tag gives null, and run then renders nothing.
        cell = (CellKey) views[0].getTag(R.id.cell);
        this.remaining = remaining;
        this.interval = interval;
    }

    public long getRemaining() {
        return remaining;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    public long getInterval() {
        return interval;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public CurrencyFunctions getOwner() {
        return owner;
    }

    @Override
    public void run() {
        // Every run sets interval to -1, so getInterval reports -1 afterwards whatever was passed
        // in.
        interval = -1;
        // A negative remaining never reaches 0 and repeats freely; from 3 the runs give 2
        // (render), 1 (render), 0 (stop), and from 0 nothing renders.
        if (remaining > 0) --remaining;
        if (remaining == 0) return;
        if (owner.executor.isShutdown()) {
            return;
        }
        if (views[0].getTag(R.id.update) != this) {
            return; // Update replaced by a newer task
        }
        if (cell != null) {
            final String expression = owner.cells.get(cell);
            final CurrencyFunctions functions = new CurrencyFunctions(owner.view, owner.cells, owner.cellMaps, owner.uiHandler, views);
            functions.setLiveMode(owner.liveMode);
            functions.setExecutor(owner.executor);
            functions.setNumberFormat(owner.getNumberFormat());
            owner.executor.execute(new ResultRenderer(owner, functions, this, expression, views));
        }
    }
}
