/*
 * A click handler that binds itself to a text view and, when clicked, passes its unit name to the
 * Calculator activity hosting the given fragment.
 */
package de.belnorio.android.calspred.views;

import android.view.View;
import android.widget.TextView;

import de.belnorio.android.calspred.Calculator;

public class UnitButtonListener implements View.OnClickListener {
    
	UnitSelectFragment fragment;
	String unitName;

	public UnitButtonListener(TextView textView, UnitSelectFragment unitSelectFragment, String unitName) {
        this.fragment = unitSelectFragment;
        // With a null view nothing is registered, so the listener is never triggered.
        if (textView != null) {
            textView.setOnClickListener(this);
        }
		this.unitName = unitName;
	}

	/**
	 * The fragment must still be attached to a Calculator activity when the click arrives, or the
	 * cast fails.
	 */
	@Override
	public void onClick(View v) {
        ((Calculator)fragment.getActivity()).selectUnit(unitName);
    }
	
}
