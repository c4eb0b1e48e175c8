/*
 * Handles the resolve result for one AudioItem: on success, the ShoutcastStats go to the radio's
 * showTrackInfo together with the item.
 */
package com.fenvanix.japanese;

final class Radio107705$15 implements com.fenvanix.japanese.StreamInfoTask.ResolveCallback
{
    final Radio107705 radio;
    final com.fenvanix.japanese.AudioItem item;

    Radio107705$15(Radio107705 radio, com.fenvanix.japanese.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastStats paramShoutcastStats)
    {
        radio.showTrackInfo(item, paramShoutcastStats);
    }

    @Override
    public final void onError(String paramString, int error)
    {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; every other code is
        // ignored.
        if (error != -3 && error != -1)
        {
            return;
        }
        radio.lastBadHtml = paramString;
    }
}
