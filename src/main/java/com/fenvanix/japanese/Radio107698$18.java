package com.fenvanix.japanese;

import android.widget.Toast;

/** Closes the loading dialog and reports that the track info could not be got. */
final class Radio107698$18 implements Runnable
{
  Radio107698$18(Radio107698 radio)
  {
    this.radio = radio;
  }

  final Radio107698 radio;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // The radio activity serves as the toast's context.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
