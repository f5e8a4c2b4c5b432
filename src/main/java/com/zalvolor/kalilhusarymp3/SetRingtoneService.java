/*
 * Handles one request at a time on IntentService's worker thread and builds media-store columns
 * that flag the entry as exactly one of ringtone, notification or alarm, never music. From Android
 * Q on, it inserts the row first and writes the bytes through the returned uri into a relative
 * path. Before Q, it writes a file into the public folder and then inserts a row that points at
 * its path. Only a non-null row uri becomes the default of its kind and turns the broadcast into
 * RINGTONE_SET.
 */
package com.zalvolor.kalilhusarymp3;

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
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the shared folder
 * of that kind as an entry of the media store and makes it the default of its kind. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_ITEM";
	/**
	 * The playlist's asset folder; when it is empty or missing, assets are looked up at the top
	 * level.
	 */
	static final String EXTRA_AUDIO_FOLDER = "com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2 or 4). */
	static final String EXTRA_RINGTONE_TYPE = "com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.zalvolor.kalilhusarymp3.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type given, the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so any exception or a null row uri ends in the error broadcast.
		String action = ACTION_ERROR;
		try {
			// Alarm and notification each get their own folder; any other number, known or not,
			// uses the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
							: Environment.DIRECTORY_RINGTONES;
			// The last segment of the uri names the file and gives its MIME type by extension: for
			// example, ".../shows/ep1.mp3" gives "ep1.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri ringtone;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// shared storage is reached through the media store
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (ringtone != null) {
					// When the insert returns null, nothing is copied and the error broadcast
					// follows.
					copy(open(item, folder), getContentResolver().openOutputStream(ringtone));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder still does not exist, opening the output file throws and the
				// request ends in ERROR.
				dir.mkdirs();
				File file = new File(dir, name);
				// An existing file with the same name is overwritten.
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Before Q, the row is inserted only after the copy has succeeded, with DATA
				// pointing at the file's path.
				ringtone = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (ringtone != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
				action = ACTION_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Exactly one broadcast is sent per request, success or not.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/** An asset of the app under the playlist's folder, a remote file, or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example, folder "audio" and uri "a.mp3" open asset "audio/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	private static void copy(InputStream in, OutputStream to) throws IOException {
		// Both streams are closed even when a read or write fails; bytes move in 8 KB chunks until
		// read returns -1.
		try (InputStream input = in; OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
