package com.fenvanix.japanese;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A station's tracks with a current index, the order and repeat mode they play in, and the state
 * of their playback. A screen and the AudioService share one instance.
 */
public class Playlist
{
	public enum Order
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** MANUAL: the user asked for the next track. AUTOMATIC: the current track came to its end. */
	public enum AdvanceReason
	{
		MANUAL,
		AUTOMATIC
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** The track-type word of a remote .pls or .m3u playlist, which the playlist manager expands. */
	static final String TYPE_PLAYLIST = "playlist";

	private final List<AudioItem> items;
	private int currentIndex;
	/** The play order under SHUFFLE: a permutation of the indexes that starts at the track then current. */
	private List<Integer> shuffle;

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	/** The assets folder that asset tracks' urls are relative to. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public Order order = Order.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	Playlist(List<AudioItem> items)
	{
		this.items = new ArrayList<AudioItem>(items);
		currentIndex = (items.isEmpty() ? -1 : 0);
	}

	/** True when the station's arrays hold a remote playlist, which only the playlist manager can expand. */
	public static boolean needsExpansion(Context context, int typesId, int filesId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TYPE_PLAYLIST.equals(types[i])) return true;
		return false;
	}

	/** Called before a screen syncs its playlist with the service's; the model keeps no static state to check. */
	public static void checkLoaded()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? items.get(index) : null);
	}

	/** The current index, -1 for none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item)) return i;
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(items.get(i).url, url)) return i;
		return -1;
	}

	/** Removes the track at index and returns its url; the current index keeps to its track. */
	public String remove(int index)
	{
		AudioItem item = items.remove(index);
		if (index < currentIndex || currentIndex == items.size()) currentIndex--;
		return item.url;
	}

	/**
	 * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; past the
	 * last track only ALL_TRACKS starts over. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) return true;
		return step(1);
	}

	/** Moves to the previous track in play order; before the first only ALL_TRACKS goes round to the last. */
	public boolean previous()
	{
		return step(-1);
	}

	private boolean step(int delta)
	{
		if (items.isEmpty()) return false;
		if (order != Order.SHUFFLE) shuffle = null;
		int position = positionOf(currentIndex) + delta;
		if (position < 0 || position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = (position < 0 ? items.size() - 1 : 0);
		}
		currentIndex = (order == Order.SHUFFLE ? playOrder().get(position) : position);
		return true;
	}

	private int positionOf(int index)
	{
		return (order == Order.SHUFFLE ? playOrder().indexOf(index) : index);
	}

	private List<Integer> playOrder()
	{
		if (shuffle == null || shuffle.size() != items.size())
		{
			shuffle = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) shuffle.add(i);
			Collections.shuffle(shuffle);
			if (isValidIndex(currentIndex)) Collections.swap(shuffle, 0, shuffle.indexOf(currentIndex));
		}
		return shuffle;
	}

	/** The same playlist (by id), perhaps another copy of it. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks and current index. */
	public boolean matches(Playlist other)
	{
		if (!isSameAs(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		return true;
	}

	static String readText(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}

	/**
	 * Builds a playlist from a station's four parallel arrays (file, title, description, type word).
	 * A screen builds with withResources and build(), which leaves remote playlists out; the
	 * playlist manager calls expand(), which fetches each remote .pls/.m3u, then toPlaylist().
	 */
	public static class PlaylistExpander
	{
		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public String id;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		/** Becomes the playlist's folder. */
		public String basePath;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public Order order = Order.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** The screens' form: the tracks come from withResources. */
		public PlaylistExpander(Context context)
		{
		}

		/** The playlist manager's form: the tracks come from expand. */
		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++)
				if (!TYPE_PLAYLIST.equals(types[i])) add(files[i], titles[i], descriptions[i], types[i]);
			return this;
		}

		/** Adds the tracks, fetching each remote playlist over HTTP; a failure or cancel leaves toPlaylist() null. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state != PlaylistLoader.LoadState.PENDING) return this;
			state = PlaylistLoader.LoadState.RUNNING;
			try
			{
				for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++)
				{
					if (TYPE_PLAYLIST.equals(types[i])) items.addAll(fetch(files[i], titles[i], descriptions[i]));
					else add(files[i], titles[i], descriptions[i], types[i]);
				}
				finish(PlaylistLoader.LoadState.FINISHED);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				finish(PlaylistLoader.LoadState.FAILED);
			}
			return this;
		}

		private void add(String file, String title, String description, String type)
		{
			items.add(new AudioItem(title, file, description, null, null, null, AudioItem.ItemType.valueOf(type.toUpperCase(Locale.US))));
		}

		/** The entries of a remote .pls or .m3u: a length of -1 marks a live stream, any other entry is a file. */
		private static List<AudioItem> fetch(String url, String title, String description) throws IOException
		{
			HttpURLConnection connection = HttpUtils.openConnection(url, null, null, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
			String text;
			try
			{
				if (HttpUtils.isUnacceptableContentType(connection, Collections.singletonList("text/html")))
					throw new IOException("Not a playlist: " + url);
				text = readText(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
			URL base = new URL(url);
			List<AudioItem> entries = new ArrayList<AudioItem>();
			String[] lines = text.split("\r?\n");
			if (base.getPath().toLowerCase(Locale.US).endsWith(".pls"))
			{
				if (!lines[0].trim().equalsIgnoreCase("[playlist]")) throw new IOException("Not a .pls playlist: " + url);
				Map<String, String> values = new HashMap<String, String>();
				for (String line : lines)
				{
					int equals = line.indexOf('=');
					if (equals > 0) values.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
				}
				for (int n = 1; values.containsKey("file" + n); n++)
					entries.add(entry(base, values.get("file" + n), values.get("title" + n), "-1".equals(values.get("length" + n)), title, description));
			}
			else
			{
				String entryTitle = null;
				boolean live = false;
				for (String line : lines)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						live = line.substring(8, (comma < 0 ? line.length() : comma)).trim().startsWith("-1");
						entryTitle = (comma < 0 ? null : line.substring(comma + 1).trim());
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						entries.add(entry(base, line, entryTitle, live, title, description));
						entryTitle = null;
						live = false;
					}
				}
			}
			if (entries.isEmpty()) throw new IOException("No entries in " + url);
			return entries;
		}

		private static AudioItem entry(URL base, String file, String entryTitle, boolean live, String title, String description) throws IOException
		{
			return new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle, new URL(base, file).toString(), description,
					null, null, null, (live ? AudioItem.ItemType.STREAM : AudioItem.ItemType.FILE));
		}

		private void finish(PlaylistLoader.LoadState end)
		{
			if (state != PlaylistLoader.LoadState.CANCELLED) state = end;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.folder = basePath;
			playlist.source = source;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist toPlaylist()
		{
			return (state == PlaylistLoader.LoadState.FINISHED ? build() : null);
		}

		/** Safe from another thread: the expansion stops before its next entry. */
		public void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files dir and loads it back. Cancelled by setting
	 * state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** The loaded file's modification time (ms since the epoch). */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it cannot be read or parsed. */
		public void load(Context context, String filename) throws IOException
		{
			if (state == LoadState.CANCELLED) return;
			state = LoadState.RUNNING;
			try
			{
				JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
				lastModified = context.getFileStreamPath(filename).lastModified();
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(item.optString("title", null), item.getString("url"), item.optString("description", null),
							item.optString("artist", null), item.optString("album", null), item.optString("year", null),
							AudioItem.ItemType.valueOf(item.getString("type"))));
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.author = json.optString("author", null);
				loaded.link = json.optString("link", null);
				loaded.folder = json.optString("folder", null);
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.order = Order.valueOf(json.getString("order"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				playlist = loaded;
				finish(LoadState.FINISHED);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				finish(LoadState.FAILED);
				throw new IOException("Malformed playlist file " + filename, e);
			}
			catch (IOException e)
			{
				finish(LoadState.FAILED);
				throw e;
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
					array.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl).put("author", playlist.author)
						.put("link", playlist.link).put("folder", playlist.folder).put("source", playlist.source.name())
						.put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				out.write(json.toString().getBytes("UTF-8"));
				finish(LoadState.FINISHED);
			}
			catch (JSONException e)
			{
				finish(LoadState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				finish(LoadState.FAILED);
				throw e;
			}
		}

		private void finish(LoadState end)
		{
			if (state != LoadState.CANCELLED) state = end;
		}

		/** The loaded playlist (null unless a load finished). */
		public Playlist createPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}
	}
}
