package com.fenvanix.japanese;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track-info lookups, which run in the background from their parameter (a URL or an
 * asset file) to their result. A screen keeps its running lookup in one TrackInfoTask field to
 * cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Reads the tags of the asset file (then closed), or else of the URL; null when it cannot be read. */
	static TrackInfo readTags(String url, AssetFileDescriptor file)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (file != null) retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			else retriever.setDataSource(url, new HashMap<String, String>());

			TrackInfo tags = new TrackInfo();
			tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				if (file != null) file.close();
			}
			catch (IOException e)
			{
				// the tags are read already
			}
		}
	}

	/** Hands the tags to the listener, or reports that there are none. */
	static void deliver(TrackInfo tags, TrackInfoListener listener)
	{
		if (tags == null) listener.onError();
		else listener.onTrackInfoReceived(tags.artist, tags.title, tags.album, tags.getYearNumber());
	}
}
