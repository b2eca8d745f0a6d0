package de.belnorio.android.calspred.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive-button handler; opens the full version's page in the store.
 */
class PositiveListener implements DialogInterface.OnClickListener {
    private final RateUpdateDialog owner;

    PositiveListener(RateUpdateDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.belnorio.android.calspred")));
    }
}
