/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107706$18
	implements Runnable
{
	final Radio107706	this$0;

	Radio107706$18(Radio107706 radio107706)
	{
		this$0 = radio107706;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
