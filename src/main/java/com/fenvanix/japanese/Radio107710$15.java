/*
 * On a successful stream resolve, passes the stats with the item to Radio107710.showTrackInfo. On
 * an error with status -3 or -1, stores the response text in the outer activity's lastBadHtml.
 */
package com.fenvanix.japanese;

final class Radio107710$15 implements StreamInfoTask.ResolveCallback
{
    final Radio107710 outer;
    final AudioItem item;

    Radio107710$15(Radio107710 radio107710, AudioItem audioitem1)
    {
        outer = radio107710;
        item = audioitem1;
    }

	@Override
	public final void onResolved(ShoutcastStats stats)
	{
		Radio107710.showTrackInfo(outer, item, stats);
	}

	@Override
	public final void onError(String responseString, int statusCode)
	{
		if(statusCode == -3 || statusCode == -1)
	           outer.lastBadHtml = responseString;
	}
}
