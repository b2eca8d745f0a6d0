/*
 * Inflates the QWERTZ keypad layout as a pager page and passes its view tree to the host activity
 * so the activity can wire up listeners.
 */
package de.belnorio.android.calspred.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.belnorio.android.calspred.Calculator;
import de.belnorio.android.calspredlight.R;

public class QwertzKeypadFragment extends Fragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it. The cast that
        // follows requires the host activity to be a Calculator.
        View view = inflater.inflate(R.layout.qwertz_keypad, container, false);
        ((Calculator)getActivity()).initListeners(view);
        return view;
    }
    
}
