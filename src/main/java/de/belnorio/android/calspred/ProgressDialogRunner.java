/*
 * Runnable that shows and updates a horizontal progress dialog built on the anchor view's context.
 * The caller sets progress with setProgress and then runs the object: the first run creates and
 * shows the dialog, later runs only move its bar. Reaching max dismisses it, and a cancel or
 * dismissal marks the work as aborted and notifies the optional cancel listener.
 */
package de.belnorio.android.calspred;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

public class ProgressDialogRunner implements Runnable, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private DialogInterface.OnCancelListener cancelListener;
	private boolean              dismissed;
	private final View           anchor;
	private final String         message;
	private final int            max;
	private int                  progress;
	private ProgressDialog       progressDialog;

	public ProgressDialogRunner(View anchor, String message, int max) {
		this.anchor = anchor;
		this.message = message;
		this.max = max;
	}

	public ProgressDialogRunner setProgress(int progress) {
		this.progress = progress;
		return this;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * True once the dialog has been cancelled or dismissed, or while the anchor's window
	 * visibility is GONE.
	 */
	public boolean isAborted() {
		return dismissed || anchor.getWindowVisibility() == View.GONE;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		progressDialog.dismiss();
		dismissed = true;
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every dismissal, including the automatic one at progress == max, is reported to the
		// cancel listener once: a cancel has already reported the dismissal that follows it.
		if (dismissed)
			return;
		dismissed = true;
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}

	@Override
	public void run() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(anchor.getContext());
			progressDialog.setCancelable(true);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(progress);
			progressDialog.setMax(max);
			progressDialog.setOnCancelListener(this);
			progressDialog.setOnDismissListener(this);
			progressDialog.show();
		} else
			progressDialog.setProgress(progress);
		// Dismisses only at exactly progress == max, and not when already dismissed or while the
		// anchor window is GONE.
		if (progress == max && !dismissed && anchor.getWindowVisibility() != View.GONE)
			progressDialog.dismiss();
	}
}
