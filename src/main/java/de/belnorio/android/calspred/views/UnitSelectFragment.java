/*
 * Builds the unit-selection page. It walks the inflated scroll view and turns tagged text views
 * into unit buttons, and it disables buttons whose required device sensor is missing. A separate
 * button area, if present, is handed to the Calculator activity for its own listeners. Each
 * button's listener later reports its chosen unit back through this fragment's activity.
 */
package de.belnorio.android.calspred.views;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belnorio.android.calspred.Calculator;
import de.belnorio.android.calspredlight.R;

public class UnitSelectFragment extends Fragment {
    
    ScrollView scrollView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unitsel, container, false);
        // The walk starts at the scroll view, so only views inside it get unit listeners.
        scrollView = view.findViewById(R.id.unitsel);
        attachListeners(scrollView);
        View buttons = view.findViewById(R.id.unitbuttons);
        // The layout may lack a button area; in that case the activity gets no view to wire.
        if (buttons != null) {
            ((Calculator)getActivity()).initListeners(buttons);
        }
        return view;
    }
    
    /**
     * Recurses depth-first through view groups; only leaf text views whose tag is a String are
     * examined, so untagged or non-text leaves are skipped.
     */
    public void attachListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int len = vg.getChildCount();
            for (int i = 0; i < len; i++) {
                attachListeners(vg.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Object tag = textView.getTag();
            if (tag instanceof String) {
            	String tagstr = (String)tag;
            	// Example: tag "unit:m" passes "m", the text after the five-character prefix.
            	if (tagstr.startsWith("unit:")) {
            		new UnitButtonListener(textView, this, tagstr.substring(5));
            	} else if (tagstr.startsWith("sensor:")) {
            	    SensorManager sensors = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

            	    // The search starts after "sensor:". For "sensor:5:lx", colonPos is 8, type is
            	    // 5 and the unit is "lx". A tag without the second colon makes substring
            	    // throw, and a non-numeric type makes parseInt throw.
            	    int colonPos = tagstr.indexOf(':', 7);
            	    int type = Integer.parseInt(tagstr.substring(7, colonPos));
            	    // Without a default sensor of that type, the button is disabled and gets no
            	    // listener.
            	    if (sensors.getDefaultSensor(type) == null) {
            	        textView.setEnabled(false);
            	    } else {
            	       new UnitButtonListener(textView, this, tagstr.substring(colonPos+1));
            	    }
            	}
            }
        }
    }
    
}
