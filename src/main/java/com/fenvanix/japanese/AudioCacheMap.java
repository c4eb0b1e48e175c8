package com.fenvanix.japanese;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: URI to CacheItem. Its files lie in one directory on external storage; the
 * map itself is saved as JSON under a name in the app's private files (AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater).
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String uri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteListener deleteListener;
	CacheLoader.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public boolean contains(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	public CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String uri)
	{
		return getItem(uri).state;
	}

	public boolean isDownloaded(String uri)
	{
		return getItem(uri).pinned;
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvanix.japanese/cache/audio").getPath();
	}

	/** The cached file's full path, or "" while the URI has no file name. */
	public String getPath(String uri)
	{
		String name = getItem(uri).filePath;
		return name != null ? new File(getDirectory(), name).getPath() : "";
	}

	/** The same name for the same URI each time; the hash keeps equal last segments of other URIs apart. */
	public String createFileName(String uri)
	{
		return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
	}

	public void setFileName(String uri, String fileName)
	{
		put(uri).filePath = fileName;
	}

	public void setState(String uri, CacheItem.CacheState state)
	{
		CacheItem item = put(uri);
		if (item.state != state)
		{
			item.state = state;
			changed(uri, item);
		}
	}

	public void setProgress(String uri, int progress)
	{
		CacheItem item = put(uri);
		if (item.progress != progress)
		{
			item.progress = progress;
			changed(uri, item);
		}
	}

	/** Clearing the flag deletes the cached file if it is still there, and reports that deletion. */
	public void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem item = put(uri);
		if (item.pinned == downloaded) return;
		item.pinned = downloaded;
		changed(uri, item);
		File file = new File(getPath(uri));
		if (!downloaded && file.isFile())
		{
			boolean deleted = file.delete();
			if (deleteListener != null) deleteListener.onDeleted(uri, file.getPath(), deleted);
		}
	}

	/** Copies the other map's entries in; on the same URI the other map's entry wins. */
	public void mergeFrom(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	private CacheItem put(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheItem item)
	{
		if (statusListener != null) statusListener.onStatusChanged(uri, item.state);
	}

	/** Reads the map saved under this name; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String file) throws IOException, JSONException
	{
		JSONObject json = new JSONObject(new String(new AtomicFile(context.getFileStreamPath(file)).readFully(), "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); )
		{
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.put(uri);
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.pinned = entry.getBoolean("pinned");
			item.filePath = entry.optString("filePath", null);
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	void save(Context context, String file) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
					.put("filePath", item.filePath).put("progress", item.progress));
		}
		AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
		FileOutputStream out = atomicFile.startWrite();
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
			atomicFile.finishWrite(out);
		}
		catch (IOException e)
		{
			atomicFile.failWrite(out);
			throw e;
		}
	}
}
