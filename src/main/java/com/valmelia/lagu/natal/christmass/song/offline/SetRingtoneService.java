/*
 * Copies one track into shared storage and makes it the system's default sound for one type, on
 * the IntentService worker thread. onHandleIntent reads the three extras and opens the track from
 * the assets or from a file path. It then writes the copy through the media store from Android 10
 * on, or straight into the public folder before that, and registers it. The resulting content URI
 * becomes the default. Each intent that ends without an Error sends one local broadcast, whose
 * action is RINGTONE_SET or ERROR.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.IntentService;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The screens start it with
 * the item, the playlist's asset folder and a RingtoneManager type. The track is copied into the
 * shared folder for that sound type, registered with the media store, made the default, and
 * RINGTONE_SET is broadcast locally; any failure broadcasts ERROR instead.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM = "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays ERROR unless every step through setting the default succeeds.
		String result = ERROR;
		try
		{
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// With no type extra, the track becomes the ringtone.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// Any type other than notification or alarm goes into the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The copy keeps the last path segment of the item's uri as its name, and its mime
			// type is taken from that name.
			String name = new File(item.uri).getName();
			// Asset paths are built as the screens build them: "folder/uri", or the uri alone.
			InputStream in = item.isAsset()
				? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
				: new FileInputStream(Uri.parse(item.uri).getPath());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The extension decides the type: "carol.ogg" gives whatever type is mapped to "ogg".
			// An unknown extension stores null.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// Each flag is true only for its own type, and the track is never marked as music.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// Stays null before Android 10, where the store entry is inserted only after the copy.
			Uri uri = null;
			OutputStream out;
			try
			{
				// From Android 10 the media store places the file and the copy goes through it;
				// before, the file is written into the shared folder and registered by its path.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
					// The entry is inserted first, and the bytes are written to the content URI it
					// returns.
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(uri);
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// Creates the public folder if needed; if it still cannot be written, the
					// FileOutputStream throws and ERROR is sent.
					dir.mkdirs();
					File file = new File(dir, name);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					out = new FileOutputStream(file);
				}
				try
				{
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the source.
					for(int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				}
				finally
				{
					// Closed even when the copy throws; the outer finally then closes the source
					// as well.
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			// Before Android 10, the entry is inserted here, once the file exists, with DATA
			// pointing at its path.
			if(uri == null)
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null from insert on either path ends in ERROR.
			if(uri == null)
				throw new IOException("The media store did not take " + name);
			// If this throws, for example without the right to write system settings, the result
			// stays ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The screens learn the outcome only from this action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}
}
