/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. copyToMediaStore then writes the audio into a new media-store entry:
 * from Android 10 on through the content resolver, before that as a file in the public folder that
 * is inserted afterwards. The returned URI becomes the default sound for the type. openAudio picks
 * the source, either the app's assets or an HTTP connection. Any IOException or RuntimeException
 * along the way, a missing item included, ends in the ERROR broadcast instead.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE
 * 1, 2 or 4, RingtoneManager's types): copies its audio (an asset under AUDIO_FOLDER, or a URL)
 * into the matching media folder, adds it to the media store and makes it that type's default.
 * Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Both the extra names and the broadcast actions begin with this prefix, so senders and
	 * receivers must use the same full strings.
	 */
	private static final String PREFIX = "com.fenvanix.japanese.SetRingtoneService.";

	public SetRingtoneService()
	{
		// The name labels the worker thread that IntentService creates.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the ringtone type is used.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR and becomes RINGTONE_SET only after both the copy and setting the
		// default succeed, so a failure at either step reports ERROR.
		String result = PREFIX + "ERROR";
		try
		{
			Uri sound = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = PREFIX + "RINGTONE_SET";
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		// The reply goes through LocalBroadcastManager, so only receivers in this process whose
		// filter lists CATEGORY_DEFAULT get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		// The file name is the URL's last path segment, e.g. "songs/chime.mp3" gives "chime.mp3".
		String name = Uri.parse(item.url).getLastPathSegment();
		// Alarm and notification types get their own folders; any other type value lands in the
		// ringtones folder.
		String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// The MIME type comes from the URL's extension; an unknown extension gives null here.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
		// For types 1, 2 and 4 exactly one of the three flags is true; for any other type all
		// three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// From Android 10 on, the media store places the file; before, the app writes it itself.
		ContentResolver resolver = getContentResolver();
		Uri sound = null;
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// On Android 10 and up the entry is created first, still empty, and the bytes are then
			// written through its URI.
			sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null) throw new IOException("The media store refused " + name);
		}
		else
		{
			file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// Creates the public folder if it does not exist yet, so the FileOutputStream below
			// can open the file in it.
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}

		// The output is the plain file before Android 10 and the media-store entry's stream from
		// then on; both streams close even when the copy fails.
		try (InputStream in = openAudio(item, folder); OutputStream out = (file != null ? new FileOutputStream(file) : resolver.openOutputStream(sound)))
		{
			byte[] buffer = new byte[16 * 1024];
			// Copies in 16 KiB chunks until read returns -1 at the end of the source.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		}
		catch (IOException | RuntimeException e)
		{
			// On Android 10 and up, a failed copy removes the half-written media-store entry
			// before the exception reaches onHandleIntent.
			if (file == null) resolver.delete(sound, null, null);
			throw e;
		}
		// Before Android 10 the entry is inserted only after the file is complete, with DATA
		// pointing at it.
		if (file != null) sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		if (sound == null) throw new IOException("The media store refused " + name);
		return sound;
	}

	private InputStream openAudio(AudioItem item, String folder) throws IOException
	{
		if (!item.isAsset()) return HttpUtils.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream();
		// Assets are looked up under the folder when one is given, e.g. folder "sounds" and url
		// "a.mp3" open "sounds/a.mp3"; a null or empty folder uses the url as the asset path.
		return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
	}
}
