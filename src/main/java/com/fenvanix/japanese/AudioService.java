package com.fenvanix.japanese;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. (Skeleton: the state enum only; the service is written with its issue.) */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
