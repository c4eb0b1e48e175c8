package com.fenvanix.japanese;

import android.os.Environment;

/** What the cache storage (AudioCacheMap.getDirectory(), on external storage) allows now. */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	/** The cache storage can be written: downloads and deletions may go ahead. */
	public static boolean isCacheAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Cached files can be kept: the cache storage is there, if only to be read. */
	public static boolean isCachingAllowed()
	{
		return isCacheAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** Queued entries may be downloaded without being asked: only while the cache can be written. */
	public static boolean isAutoDownloadEnabled()
	{
		return isCacheAvailable();
	}
}
