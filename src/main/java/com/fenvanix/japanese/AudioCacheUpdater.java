package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache saved as AUDIO_CACHE_FILENAME, a cache that is
 * not the current one, and saves it. Replies SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/** Started with startForegroundService, so it takes the foreground at once. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.fenvanix.japanese.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fenvanix.japanese.extra.KEY");
		String result = "ERROR";
		try
		{
			// A cache still held in memory is updated there as well, so switching back to it
			// finds the download.
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null) map = AudioCacheMap.load(this, file);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, file);
			result = "SAVED";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Intent reply = new Intent("com.fenvanix.japanese.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
