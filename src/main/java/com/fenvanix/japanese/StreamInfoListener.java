package com.fenvanix.japanese;

/** Receives the statistics of a live stream that StreamInfoTask looked up. */
public interface StreamInfoListener
{
	/** The statistics, ShoutcastStats.empty() when there are none. */
	void onStreamInfoReceived(ShoutcastStats stats);
}
