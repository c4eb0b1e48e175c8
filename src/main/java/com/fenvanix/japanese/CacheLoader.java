package com.fenvanix.japanese;

/** The download cache as the station screens hold it (AudioCacheService implements it). */
public interface CacheLoader
{
	interface StatusListener
	{
		void onStatusChanged(String path, CacheItem.CacheState state);
	}
}
