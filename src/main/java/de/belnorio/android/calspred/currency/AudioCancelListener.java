/*
 * Silences the track when its dialog is cancelled: pause comes first because AudioTrack.flush,
 * which drops audio not yet played, only acts on a paused or stopped track.
 */
package de.belnorio.android.calspred.currency;

import android.content.DialogInterface;
import android.media.AudioTrack;

class AudioCancelListener implements DialogInterface.OnCancelListener {
    private final AudioTrack audioTrack;

    AudioCancelListener(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audioTrack.pause();
        audioTrack.flush();
    }
}
