/*
 * Key buttons that type their text into the input field and whose labels follow the Calculator's
 * shift state. Each listener takes its text from the label's tag, else from the given string, and
 * joins Calculator.shiftListeners only if that text contains the split character or is a single
 * lowercase letter; the Calculator then drives its label through setShifted.
 */
package de.belnorio.android.calspred;

import android.text.Editable;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Inserts a key's text at the cursor, replacing any selection, puts the cursor after it and
 * previews the edited input like the other editing keys. Long presses repeat through
 * RepeatClickHandler.
 */
class KeyLabelClickListener implements View.OnClickListener {
	private final TextView label;
	private final EditText editText;
	/**
	 * For split keys the part before the split character is the unshifted text and the part after
	 * it the shifted text.
	 */
	private final SpannedString text;
	private final int splitIndex;
	/**
	 * Set by updateText when the shown text is at least two characters long and ends in a space;
	 * the space is hidden on the label but still typed.
	 */
	private boolean trailingSpace;

	Calculator calculator;

	public KeyLabelClickListener(TextView label, final EditText editText, String s, Calculator calculator) {
		this.calculator = calculator;
		this.label = label;
		this.editText = editText;

		// Without a label nothing is registered and text stays null.
		if (label != null) {
			Object tag = label.getTag();
			if (tag != null) {
				if (tag instanceof SpannedString)
					text = (SpannedString) tag;
				else
					text = SpannedString.valueOf((CharSequence) tag);
			} else
				text = new SpannedString(s);

			splitIndex = text.toString().indexOf('\u21e7');

			if (splitIndex >= 0 || (text.length() == 1 && Character.isLowerCase(text.charAt(0)))) {
				calculator.shiftListeners.add(this);
				setShifted(calculator.isShifted());
			} else
				updateText(text.toString());

			label.setOnClickListener(this);
			new RepeatClickHandler(this, label);
		} else {
			text = null;
			splitIndex = -1;
		}
	}

	private void updateText(CharSequence txt) {
		trailingSpace = txt.length() >= 2 && txt.charAt(txt.length() - 1) == ' ';
		if (trailingSpace)
			txt = txt.subSequence(0, txt.length() - 1);
		label.setText(txt);
	}

	public final void setShifted(boolean value) {
		CharSequence txt;
		if (splitIndex >= 0) {
			if (value)
				txt = text.subSequence(splitIndex + 1, text.length());
			else
				txt = text.subSequence(0, splitIndex);
		} else {
			// Single-letter labels switch case in place: shifting turns a into A, unshifting turns
			// A back into a; any other label is left unchanged.
			txt = label.getText();
			if (value && txt.length() == 1 && Character.isLowerCase(txt.charAt(0)))
				updateText(Character.toUpperCase(txt.charAt(0)) + "");
			if (!value && txt.length() == 1 && Character.isUpperCase(txt.charAt(0)))
				txt = Character.toLowerCase(txt.charAt(0)) + "";
			else
				return;
		}
		updateText(txt);
	}

	@Override
	public void onClick(View view) {
		editText.requestFocus();
		int selectionStart = editText.getSelectionStart();
		int selectionEnd = editText.getSelectionEnd();

		CharSequence txt;
		if (splitIndex >= 0) {
			if (calculator.isShifted())
				txt = text.subSequence(splitIndex + 1, text.length());
			else
				txt = text.subSequence(0, splitIndex);
		} else {
			txt = text;
			if (calculator.isShifted() && txt.length() == 1 && Character.isLowerCase(txt.charAt(0)))
				txt = Character.toUpperCase(txt.charAt(0)) + "";
		}

		int mn = Math.min(selectionStart, selectionEnd);
		Editable editTxt = editText.getText();
		// Key text ending in a space is separated from preceding non-space input: typing mod
		// followed by a space after 7 gives 7 mod with spaces on both sides.
		if (trailingSpace && mn > 0 && editTxt.charAt(mn - 1) != ' ')
			txt = ' ' + txt.toString();
		editTxt.replace(mn, Math.max(selectionStart, selectionEnd), txt, 0, txt.length());
		editText.setSelection(mn + txt.length());
		calculator.inputChanged();
		calculator.evaluate(false);
	}
}
