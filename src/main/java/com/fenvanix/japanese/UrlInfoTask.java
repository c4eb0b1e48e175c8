package com.fenvanix.japanese;

/** Looks up the tags of a file at a URL (execute(url)). */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public UrlInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		return readTags(urls[0], null);
	}

	@Override
	protected void onPostExecute(TrackInfo tags)
	{
		deliver(tags, listener);
	}
}
