/*
 * On a track-info failure, removes dialog 3 on the owner and shows a long toast saying track info
 * could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class TrackInfoLoadFailure implements Runnable {

  final Radio107701 owner;

  TrackInfoLoadFailure(Radio107701 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
