/*
 * Passes resolved Shoutcast stats for one audio item to its owner's track-info display. On an
 * error with response code -3 or -1 it stores the returned HTML on the owner; other error codes
 * are ignored.
 */
package com.fenvanix.japanese;

import com.fenvanix.japanese.StatsResolver.ResolveCallback;

final class StatsResolveCallback implements ResolveCallback {

  final Radio107701 owner;
  final AudioItem item;
  
  StatsResolveCallback(Radio107701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onStatsResolved(ShoutcastStats shoutcastStats) {
    owner.showTrackInfo(item, shoutcastStats);
  }
  @Override
  public final void onResolveError(String badHtml, int responseCode) {
    if (responseCode == -3 ||
        responseCode == -1) {  
      owner.lastBadHtml = badHtml;
    }
  }
}
