/*
 * Passes a resolved Shoutcast stats result on to the owner's showTrackInfo together with the
 * stored item, and records the HTML of some resolve-state reports in the owner's lastBadHtml;
 * other states leave it unchanged.
 */
package com.fenvanix.japanese;

final class TrackInfoResolveCallback implements ResolveCallback {

    final Radio107699 owner;
    final AudioItem item;

    TrackInfoResolveCallback(Radio107699 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveState(String html, int trackInfoState) {
        // Only states -3 and -1 keep the HTML
        if (trackInfoState == -3
                || trackInfoState == -1) {
            owner.lastBadHtml = html;
        }
    }

}// End TrackInfoResolveCallback
