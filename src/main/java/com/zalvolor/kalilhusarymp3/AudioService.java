package com.zalvolor.kalilhusarymp3;

/** Placeholder so Playlist compiles: the playback service that replaces it comes with issue 3. */
public class AudioService extends android.app.Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	public android.os.IBinder onBind(android.content.Intent i) {
		return null;
	}
}
