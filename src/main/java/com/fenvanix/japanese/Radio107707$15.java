/*
 * Passes a resolved Shoutcast result for one audio item on to the activity's track info display,
 * and keeps the error text for some failures.
 */
package com.fenvanix.japanese;

final class Radio107707$15 implements ShoutcastResolver.ShoutcastResolveCallback
{
    final  Radio107707 radio;
    final  AudioItem   item;

    Radio107707$15(Radio107707 radio107707, AudioItem audioitem)
    {
        radio = radio107707;
        item = audioitem;
    }

    @Override
    public final void onResolved(ShoutcastStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -3 and -1 the message is stored in lastBadHtml; any other code is ignored.
        switch (i)
        {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }
}
