/*
 * Opens the URL on the background thread with 15-second connect and read timeouts, passes the body
 * stream to readTags and delivers the result to the listener on the main thread. A non-200 HTTP
 * reply or any IOException gives null, which the listener also receives.
 */
package com.zalvolor.kalilhusarymp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Reads the tags of a remote file: only the tag at its start is fetched. */
public class HttpTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	static final int TIMEOUT_MILLIS = 15000;

	private final TrackInfoListener listener;

	public HttpTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection instanceof HttpURLConnection
								&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return readTags(connection.getInputStream());
			} finally {
				// Runs only after readTags has returned or thrown, so the stream is read to the
				// end of the tag before the connection is closed.
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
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
