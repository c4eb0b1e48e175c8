/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107695$18 implements Runnable {

Radio107695$18(Radio107695 radio107695) {
  super();
  radio = radio107695;
}
final Radio107695 radio;

@Override
public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
