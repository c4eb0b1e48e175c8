/*
 * Callback that passes resolved Shoutcast stats for one audio item to showTrackInfo, and keeps the
 * error string in lastBadHtml for codes -3 and -1.
 */
package com.fenvanix.japanese;

final class Radio107706$15
	implements StreamInfoTask.ResolveCallback
{
	final Radio107706	this$0;
	final AudioItem		item;

	Radio107706$15(Radio107706 radio107706, AudioItem audioitem)
	{
		this$0 = radio107706;
		item = audioitem;
	}

	@Override
	public final void onResolved(ShoutcastStats shoutcaststats)
	{
		this$0.showTrackInfo(item, shoutcaststats);
	}

	@Override
	public final void onResolveError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
