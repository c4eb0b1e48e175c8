package com.fenvanix.japanese;

/** Passes the resolved station stats on to the radio activity. */
final class Radio107698$15 implements StreamInfoListener
{
  Radio107698$15(Radio107698 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  final Radio107698 radio;
  final AudioItem item;

  @Override
  public final void onStreamInfoReceived(ShoutcastStats shoutcastStats)
  {
    // No stats at all means the lookup failed: the stream's URL is kept as the bad one.
    if (shoutcastStats == ShoutcastStats.empty()) onError(item.url, -1);
    // The stats are shown together with the item they were fetched for.
    radio.showTrackInfo(item, shoutcastStats);
  }

  // Keeps the raw response for the error codes -3 and -1.
  public final void onError(String html, int errorCode)
  {
    // Other error codes leave lastBadHtml unchanged and show nothing.
    if (errorCode == -3 || errorCode == -1)
      radio.lastBadHtml = html;
  }
}
