/*
 * Runs the request off the main thread, parses the page's comma-separated numbers and title into a
 * LoadResult, and reports to the listener in onPostExecute. Any failure still ends in onLoaded,
 * with LoadResult.empty(), after onError has been given the cause.
 */
package com.zalvolor.kalilhusarymp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's server: the 7.html page of a SHOUTcast server, on the
 * stream's host and port.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, LoadResult> {

	/** Called on the main thread: onError first if the lookup failed, then onLoaded. */
	public interface ShoutcastInfoListener {
		/** The status, or LoadResult.empty() if there is none. */
		void onLoaded(LoadResult result);

		/** statusCode: ERROR_UNREACHABLE, ERROR_NO_STATUS or the server's HTTP status. */
		void onError(String url, int statusCode);
	}

	/** The server could not be reached or read. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The server's page holds no stream status. */
	public static final int ERROR_NO_STATUS = -3;

	private static final int MAX_PAGE_BYTES = 8192;

	private final ShoutcastInfoListener listener;
	private String url;
	/**
	 * Written in doInBackground and read in onPostExecute; 0 means success.
	 */
	private int error;

	public ShoutcastInfoTask(ShoutcastInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(HttpTrackInfoTask.TIMEOUT_MILLIS);
			connection.setReadTimeout(HttpTrackInfoTask.TIMEOUT_MILLIS);
			// the server sends the stream itself, not the page, to clients that are not browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200, such as 404, is reported as that number.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = connection.getResponseCode();
					return LoadResult.empty();
				}
				LoadResult result = parse(read(connection.getInputStream()));
				if (result == null) {
					error = ERROR_NO_STATUS;
					return LoadResult.empty();
				}
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also covers a malformed url and timeouts, since both are IOExceptions.
			error = ERROR_UNREACHABLE;
			return LoadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onLoaded(result);
	}

	/** The page's text is "current,status,peak,max,unique,bitrate,title"; null if it is not. */
	private static LoadResult parse(String page) {
		// fromHtml strips the page's tags; the limit of 7 keeps commas inside the title, so
		// "3,1,9,100,2,128,A, B" gives title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Fewer than seven fields, or any of the first six not an integer, means the page holds no
		// status.
		if (fields.length < 7) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new LoadResult(values, fields[6].trim());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reading stops once at least 8192 bytes are held; the last chunk can take the total up to
		// 1023 bytes past that.
		for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
			page.write(buffer, 0, n);
		}
		return page.toString("UTF-8");
	}
}
