/*
 * Reads the tags of the first given asset descriptor in the task's background step and hands the
 * result, null when reading failed, to the listener.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of an app asset, opened as an AssetFileDescriptor. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try {
			InputStream in = files[0].createInputStream();
			try {
				return readTags(in);
			} finally {
				// Closed in finally so the stream is released even when readTags throws.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
