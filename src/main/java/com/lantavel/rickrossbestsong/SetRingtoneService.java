/*
 * Each intent is handled on IntentService's worker thread, one at a time, so the blocking copy and
 * the media store calls stay off the main thread. The result starts as ERROR and becomes
 * RINGTONE_SET only when the media store returns a row. Any thrown IOException or
 * RuntimeException, or a null insert, therefore ends in the error broadcast. The file name is the
 * url's last path segment, so setting the same track again overwrites the same file.
 */
package com.lantavel.rickrossbestsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager's type): copies
 * it, from the assets or from its url, into that type's folder on the external storage, adds it to
 * the media store and sets it. Answers with the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.lantavel.rickrossbestsong.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without this extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			// Any type other than notification or alarm falls through to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the folder and any missing parents; an existing folder is left as it is.
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
			// Asset urls are relative to the assets, under the folder when one is given: folder
			// "audio" and url "a.mp3" open "audio/a.mp3", while a null or empty folder opens
			// "a.mp3".
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream();
			// The nested finally blocks close both streams even when the copy throws partway.
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the stream,
					// writing only the n bytes each read filled.
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}

			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The type is guessed from the file's extension, and audio/mpeg is used when it is
			// unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Each flag is true only for its own type, and IS_MUSIC is always false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			// The internal or external audio table is chosen from the file's path.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A track set before is replaced, not listed twice.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri uri = resolver.insert(table, values);
			if (uri != null) {
				// Writes the system-wide default for this type, which needs the permission to
				// write system settings.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reaches only receivers inside this app, and it is sent on failure as well
		// as on success.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
