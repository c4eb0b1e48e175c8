package com.fenvanix.japanese;

import android.content.res.AssetFileDescriptor;

/** Looks up the tags of an asset file (execute(getAssets().openFd(path))) and closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		return readTags(null, files[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo tags)
	{
		deliver(tags, listener);
	}
}
