package com.fenvanix.japanese;

/** One entry of an AudioCacheMap: the state of a URI in the download cache and its cached file. */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
	}

	public CacheState state = CacheState.NONE;
	/** The downloaded flag: the cached file is there to be kept. */
	public boolean pinned;
	/** The cached file's name inside the cache directory (AudioCacheMap.getDirectory()). */
	public String filePath;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
