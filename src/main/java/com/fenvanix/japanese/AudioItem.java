package com.fenvanix.japanese;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist. For a stream or a file, url is its web address; for an asset it is a
 * path relative to the playlist's folder. Screens keep an item in a Bundle and hand it in intents.
 */
public class AudioItem implements Parcelable
{
	/** What a track is; the station arrays name it by the lower-case word ("stream", "file", "asset"). */
	public enum ItemType
	{
		STREAM,
		FILE,
		ASSET;

		/** A live stream: it has no end, so it is neither downloaded nor cached. */
		public boolean isStream()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, ItemType.FILE);

	public final String title;
	public final String url;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final ItemType type;

	public AudioItem(String title, String url, String description, String artist, String album, String year, ItemType type)
	{
		this.title = title;
		this.url = url;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/** The "no current track" item: the same as no track of a playlist. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The same track: the same kind, address and title. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	public boolean isAsset()
	{
		return type == ItemType.ASSET;
	}

	/** A file on the web, which the cache can download. */
	public boolean isDownloadable()
	{
		return type == ItemType.FILE && URLUtil.isNetworkUrl(url);
	}

	/** A web address that means something to whoever the track is shared with. */
	public boolean hasShareableUrl()
	{
		return type != ItemType.ASSET && URLUtil.isNetworkUrl(url);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(url);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), ItemType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
