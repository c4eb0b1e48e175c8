/*
 * Receives the result of a Shoutcast stats lookup for one audio item: stats are passed with the
 * item to Radio107695.access$3100, and error codes -3 and -1 store the cause text in
 * radio.lastBadHtml.
 */
package com.fenvanix.japanese;

final class Radio107695$15 implements ShoutcastStatsResolver.ResolveCallback {
        final AudioItem item;
        final Radio107695 radio;

Radio107695$15(Radio107695 paramRadio107695, AudioItem paramAudioItem) {
  radio = paramRadio107695;
  item = paramAudioItem;
}

@Override
public final void onResolved(ShoutcastStats paramShoutcastStats)
  {
    Radio107695.access$3100(radio, item, paramShoutcastStats);
  }

  @Override
  public final void onError(String cause, int n) {
      switch (n) {
      case -3:
      case -1:
          radio.lastBadHtml = cause;
          break;
      default:
          break;
      }
  }
}
