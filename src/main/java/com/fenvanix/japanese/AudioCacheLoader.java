package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a saved cache map (extra FILENAME) and registers it with AudioCacheService.putCache. Replies
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.fenvanix.japanese.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.putCache(file, AudioCacheMap.load(this, file));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.fenvanix.japanese.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.fenvanix.japanese.extra.FILENAME", file);
		reply.putExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.fenvanix.japanese.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
