/*
 * Builds the fragment's alert dialog: a fixed message, a positive button handled by
 * PositiveListener given this fragment, and a cancel button whose handler does nothing.
 */
package de.belnorio.android.calspred.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.belnorio.android.calspredlight.R;

public class RateUpdateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.by_suncalc_pro)
               .setPositiveButton(R.string.by, new PositiveListener(this))
               .setNegativeButton(R.string.cancel, new NegativeListener(this));

        return builder.create();
    }
}
