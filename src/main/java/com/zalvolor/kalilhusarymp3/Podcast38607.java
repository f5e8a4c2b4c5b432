/*
 * Shows one podcast's episodes and a track-info dialog for each of them. onCreate asks
 * Podcast38607_PlaylistManager to load the saved file. The receiver, registered only between
 * onStart and onStop, either asks for an expand when nothing could be loaded or puts the manager's
 * current playlist into the adapter. Choosing track info from a row's context menu stores
 * pendingAudioItem and shows dialog 3, whose onPrepareDialog starts a background lookup kept in
 * pendingTask. The static helpers then fill the trackInfo* fields and switch to dialog 2, which
 * draws them through trackInfoView; both dialogs are managed dialogs, prepared again on every
 * showDialog.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The episode list of the second podcast: loaded, or expanded from its feed, through
 * Podcast38607_PlaylistManager. A tap opens the episode in Podcast38607_Episode; an episode's
 * context menu shows its track info (dialog 3 while it is fetched, then dialog 2).
 */
public class Podcast38607 extends AndromoActivity
				implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * One file name is used by the load request, the expand-and-save request and the load intent
	 * nested in every play intent, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILE = "Podcast38607_playlist.json";
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Created without a looper argument, it is bound to the thread that builds the activity, so
	 * posted runnables run after the current dialog callback has returned.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Null until the receiver takes the manager's current playlist; the context-menu handlers
	 * check it before use.
	 */
	private Playlist playlist;
	private AudioListAdapter adapter;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated only when dialog 2 is first created; until then updateTrackInfoViews returns at
	 * once and the fields alone hold what will be shown.
	 */
	private View trackInfoView;

	/**
	 * An empty or null value hides its row in dialog 2; an empty or null title shows the no-title
	 * string instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Applied to dialog 2's scroll view each time the views are filled.
	 */
	int trackInfoScrollY;
	/**
	 * Set by the context-menu choice before showDialog(3) and read by onPrepareDialog(3); while it
	 * is null, dialog 3 starts nothing.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Cancelled when dialog 3 is cancelled or when the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/** The live stream whose server gave no status: it is not asked again. */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until dialog 2 is closed with its button or cancelled.
	 */
	boolean showingTrackInfo;

	/**
	 * The pending PLAY of a track for AudioService, with the intent that loads this list's saved
	 * playlist. requestCode must be unique per pending intent, as extras do not tell them apart.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		// Player type 2 and the track index are always sent; the playlist id and title are left
		// out when they are null, and the title is also left out when it is empty.
		Intent playIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_ID", playlist.id);
		}
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TITLE", trackTitle);
		}
		// The nested load intent gets a new code from RequestCodes on each call, so it is a
		// separate pending intent even though its intent is identical every time.
		playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
						RequestCodes.next(), Podcast38607_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE), PendingIntent.FLAG_IMMUTABLE));
		// Intents that differ only in extras count as equal, so a repeated requestCode would hand
		// back the earlier pending intent with its old track index.
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	/** Ends the lookup: a cancel of dialog 3 no longer touches its task. */
	static void clearTrackInfo(Podcast38607 podcast) {
		// Both fields are dropped together, so neither a cancel nor a later prepare can act on a
		// finished lookup.
		podcast.pendingTask = null;
		podcast.pendingAudioItem = null;
	}

	/** The track-info dialog opens at its top. */
	static void resetTrackInfoState(Podcast38607 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/** Fills the track-info dialog's rows, hiding the empty ones. */
	static void updateTrackInfoViews(Podcast38607 podcast) {
		// Null before dialog 2 exists; onPrepareDialog(2) calls this again once it does, so
		// nothing set in the fields is lost.
		View view = podcast.trackInfoView;
		if (view == null) {
			return;
		}
		String title = podcast.trackInfoTitle;
		((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
						? title : podcast.getString(R.string.track_has_no_title));
		showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, podcast.trackInfoArtist);
		showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, podcast.trackInfoAlbum);
		showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, podcast.trackInfoYear);
		showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, podcast.trackInfoShoutcast);
		showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, podcast.trackInfoDescription);
		// 0 after showTrackInfo, so a new track opens at the top of the dialog.
		view.findViewById(R.id.scrollview).scrollTo(0, podcast.trackInfoScrollY);
	}

	private static void showRow(View view, int heading, int line, int text, String value) {
		// Heading, line and text share one visibility: for example, a null or empty year hides all
		// three year views.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(heading).setVisibility(visibility);
		view.findViewById(line).setVisibility(visibility);
		((TextView) view.findViewById(text)).setText(value);
		view.findViewById(text).setVisibility(visibility);
	}

	/** Shows a live stream's status from its server; LoadResult.empty() shows the item alone. */
	static void showTrackInfo(Podcast38607 podcast, AudioItem item, LoadResult result) {
		// Removing dialog 3 instead of only dismissing it means the next lookup gets a newly
		// created progress dialog.
		podcast.removeDialog(3);
		clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		// Set to empty rather than null, so these rows stay hidden unless filled below.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		// A null result, or the very object that LoadResult.empty() returns, leaves only the
		// item's own title and description.
		if (result != null && result != LoadResult.empty()) {
			String line = System.getProperty("line.separator");
			if (result.getTitle().length() > 0) {
				// For example, item title "Radio" and stream title "Song" give "Radio", a blank
				// line, then "Song".
				podcast.trackInfoTitle = item.title + line + line + result.getTitle();
			}
			// A status of 0 reads as offline and any other value as online; the listener, peak,
			// maximum and bitrate lines follow in that order.
			podcast.trackInfoShoutcast = podcast.getString(result.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + line
							+ podcast.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line
							+ podcast.getString(R.string.metadata_peak_listeners, result.peakListeners) + line
							+ podcast.getString(R.string.metadata_max_listeners, result.maxListeners) + line
							+ podcast.getString(R.string.metadata_bitrate, result.bitrate);
		}
		podcast.trackInfoDescription = item.description;
		// The views are filled before showDialog(2), so an already-created dialog shows the new
		// track from its top; onPrepareDialog(2) fills them once more.
		resetTrackInfoState(podcast);
		updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38607_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38607_activity_title);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio583525);
		recyclerView.setAdapter(adapter);
		// The saved list is read if it is under a day old; otherwise the feed is expanded again.
		Intent intent = new Intent(Podcast38607_PlaylistManager.ACTION_LOAD, null, this, Podcast38607_PlaylistManager.class);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix makes the extra a long.
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check keeps a repeated onStart from registering twice; because onStop
		// unregisters, broadcasts sent while the activity is stopped never reach it.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Podcast38607_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Podcast38607_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Podcast38607_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		super.onDestroy();
	}

	/** Expands the feed of R.array.Podcast38607_track_* into episodes; the manager then saves them. */
	private void expandPlaylist() {
		// A new playlist with only this list's id and episode screen is made the manager's current
		// playlist before the expand request is even sent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38607/podcast_playlist";
		builder.activityClassName = "com.zalvolor.kalilhusarymp3.Podcast38607_Episode";
		Podcast38607_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Podcast38607_PlaylistManager.ACTION_EXPAND, null, this, Podcast38607_PlaylistManager.class);
		// The four track arrays are passed as resource ids, not as their contents.
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast38607_track_files);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast38607_track_titles);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast38607_track_descriptions);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast38607_track_types);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Podcast38607_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed load leads to an expand; the broadcast that follows the expand then lands
			// in the else branch.
			if (Podcast38607_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else if (Podcast38607_PlaylistManager.getCurrentPlaylist() != null) {
				playlist = Podcast38607_PlaylistManager.getCurrentPlaylist();
				adapter.setPlaylist(playlist);
			}
		}
	}

	/** The playlist goes to the episode screen through the manager, the index in the intent. */
	@Override
	public void onItemClick(int position) {
		// A negative position, such as -1, opens nothing.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast38607_Episode.class);
		// CLEAR_TOP closes any screens above an episode screen already in the back stack instead
		// of stacking another one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast38607_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch is handed to AdLoader with an IntentLauncher rather than made through
		// startActivity directly.
		AdLoader.show(this, new IntentLauncher(this, intent));
	}

	/** Group 6 is the track info of the episode whose index is the item id. */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The row's position becomes the item id, so the choice can find its episode again;
			// for example, the third episode adds item 2 to group 6.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Both the group and a still-present item are checked, as the playlist can be replaced
		// after the menu opens; every other item goes to the superclass.
		if (menuItem.getGroupId() == 6 && playlist != null && playlist.getItem(menuItem.getItemId()) != null) {
			pendingAudioItem = playlist.getItem(menuItem.getItemId());
			// showDialog(3) calls onPrepareDialog(3), and that call starts the lookup for
			// pendingAudioItem.
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// A cancel stops the lookup, so a late result is not shown.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
					}
					clearTrackInfo(Podcast38607.this);
					// Dropping the managed dialog means the next showDialog(3) creates it again.
					removeDialog(3);
				}
			});
			return progressDialog;
		} else if (id == 2) {
			// Kept in a field so the static helpers can fill the views whether or not the dialog
			// is showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both the OK button and a cancel mark dialog 2 as closed.
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, closed)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup of pendingAudioItem: the status of a live stream's server (not
	 * asked again once it gave none), else the tags of an asset or of a file at its uri. Steps
	 * that end at once are posted, to run after dialog 3 is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the fields every time it is shown, not only when it is
		// created.
		if (id == 2) {
			updateTrackInfoViews(this);
			return;
		}
		AudioItem item = pendingAudioItem;
		// With dialog 3 but no pending item, as after clearTrackInfo, nothing is started.
		if (id != 3 || item == null) {
			return;
		}
		if (item.type.isLiveStream()) {
			if (item.uri.equals(lastBadHtml)) {
				// The posted fallback handles the item without a task, so pendingTask stays null
				// and a cancel has nothing to stop.
				mainHandler.post(new TrackInfoFallbackRunnable(this, item));
				return;
			}
			ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoDownloadListener(this, item));
			// pendingTask is set before execute, so a cancel of dialog 3 reaches the task while it
			// runs.
			pendingTask = task;
			task.execute(item.uri);
		} else if (item.isAsset()) {
			AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedListener(this, item));
			try {
				// openFd can throw before the task starts, so pendingTask is set only once execute
				// is reached; on failure the item is dropped and an error runnable is posted.
				task.execute(getAssets().openFd(playlist.getAssetPath(item)));
				pendingTask = task;
			} catch (IOException e) {
				clearTrackInfo(this);
				mainHandler.post(new TrackInfoErrorRunnable(this));
			}
		} else {
			HttpTrackInfoTask task = new HttpTrackInfoTask(new TrackInfoLoadedListener(this, item));
			pendingTask = task;
			task.execute(item.uri);
		}
	}
}
