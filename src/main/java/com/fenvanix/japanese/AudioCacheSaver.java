package com.fenvanix.japanese;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under the name in extra FILENAME (AudioCacheService.getCache) to
 * that file. Replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so it takes the foreground at once. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(file);
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.save(this, file);
				result = "SAVED";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Intent reply = new Intent("com.fenvanix.japanese.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The notification of the cache file services, on AudioCacheService's channel. */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build();
	}
}
