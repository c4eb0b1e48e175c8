/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the owner as context.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio107699 owner;

    TrackInfoErrorRunnable(Radio107699 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}// End TrackInfoErrorRunnable
