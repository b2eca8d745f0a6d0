/*
 * Runnable that applies a formatted text, and optionally a background, to a set of views. The
 * constructor tags the first view with itself, so of several updaters created for the same views
 * only the most recently constructed one acts when run.
 */
package de.belnorio.android.calspred;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.belnorio.android.calspredlight.R;

public class TextUpdater implements Runnable {
	final View      views[];
	final Drawable  background;
	final Spanned   text;

	public TextUpdater(Spanned text, String error, Drawable background, View... views) {
		this.text = text;
		this.views = views;
		this.background = background;
		views[0].setTag(R.id.settext, this);
	}

	@Override
	public void run() {
		// if concurrent updates are done, only the latest one must be
		// run:
		if (views[0].getTag(R.id.settext) != this)
			return;
		for (View view : views) {
			boolean editTxt = (view instanceof EditText);
			if (editTxt && !(view instanceof Button)) {
				if (background != null)
					view.setBackgroundDrawable(background);
			}
			if (view instanceof Button)
				((Button) view).setText(text);
			else if (editTxt) {
				EditText editText = (EditText) view;
				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				// The text is replaced only when its HTML form differs, so an unchanged field
				// keeps its spans and cursor.
				if (!Html.toHtml(text).equals(Html.toHtml(editText.getText())))
					editText.setText(text);
				int len = editText.length();
				int st = Math.min(selectionStart, len);
				int end = Math.min(selectionEnd, len);
				// With a background the old selection is restored, clamped to the new length, so
				// 2..9 on a 5-character text becomes 2..5; without one the cursor goes to the end.
				try {
					if (background != null)
						editText.setSelection(st, end);
					else
						editText.setSelection(len, len);
				} catch (Exception e) {
					Log.e("SunCALC", e.getMessage(), e);
				}
				editText.setError(null);
			}
		}
	}
}
