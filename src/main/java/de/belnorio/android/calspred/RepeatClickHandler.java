/*
 * Auto-repeat for a key: a long click fires the click listener once, then after 300 ms repeats it
 * every 150 ms on this handler while the view stays pressed and shown.
 */
package de.belnorio.android.calspred;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class RepeatClickHandler extends Handler implements View.OnLongClickListener {
	private final View.OnClickListener clickListener;
	private       View                 pressedView;
	private final TextView view;

	/**
	 * Installs itself as the view's long-click listener, replacing any earlier one.
	 */
	public RepeatClickHandler(View.OnClickListener clickListener, TextView view) {
		this.clickListener = clickListener;
		this.view = view;
		view.setOnLongClickListener(this);
	}

	public boolean isRepeating() {
		return pressedView != null;
	}

	public void stopRepeating() {
		pressedView = null;
	}

	@Override
	public void handleMessage(Message msg) {
		if (isRepeating()) {
			// Releasing or hiding the view ends the loop by clearing pressedView, and no further
			// message is queued.
			if (view.isPressed() & view.isShown()) {
				clickListener.onClick(pressedView);
				sendMessageDelayed(new Message(), 150);
			} else
				stopRepeating();
		}
	}

	public boolean onLongClick(View v) {
		clickListener.onClick(v);
		if (!isRepeating()) {
			pressedView = v;
			sendMessageDelayed(new Message(), 300);
		}
		return true;
	}
}
