/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService for the player and AudioCacheService for cached files. The shared
 * `playlist` field is either built straight from resource arrays in onCreate or, when the
 * resources mark it as expandable, loaded or expanded by the Podcast21325_PlaylistManager service.
 * That service answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters them
 * in reverse. CacheStateUpdater runs on a background thread to match cache entries with files on
 * disk and with the player's state. Context menu actions, the two managed track-info dialogs and
 * the chain of permission prompts for setting a ringtone all work through fields on this activity.
 */
package com.zalvolor.kalilhusarymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast21325 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener,
    AudioViewHolder.PlayerStateListener,
    AudioViewHolder.PlaylistChangeListener {

	/**
	 * The playlist this screen lists and acts on. Playlist-manager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own object when both describe the same playlist,
	 * so that the screen and the player then share state. Most methods null-check it, because it
	 * stays null until a load or expand finishes.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in audioConnection and set back to null only in onDestroy. Unbinding in
	 * onStop and onServiceDisconnected leave the reference in place, so a non-null value does not
	 * mean the service is still bound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop right after unbinding.
	 * CacheStateUpdater copies it once at the start of its run for that reason.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * A single Toast created lazily by setRepeatMode and reused, so that quick repeated taps
	 * replace the text on screen instead of queueing new toasts.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private int defaultColor = 0xDFFFFFFF;
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is carried across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh animation should run but could not start yet because the refresh
	 * menu item did not exist. onCreateOptionsMenu checks this flag and starts the animation once
	 * the item is found.
	 */
	private boolean progressShowing;
	/**
	 * The bound and requested flags come in pairs. "Requested" is set before bindService so that a
	 * second onStart during a pending connection does not bind again. onStop resets both flags
	 * when it unbinds.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean retainingInstance;
	/**
	 * These flags gate the ringtone, notification and alarm actions (context groups 1, 2 and 3) in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the context menu's share entry (group 4). shareVisible decides whether
	 * the toolbar share item is kept in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * The handler is created with the activity on the main thread. Async task callbacks use it to
	 * post dialog changes back to that thread.
	 */
	private final Handler mainHandler = new Handler();
	private MenuItem refreshMenuItem;
	private PlaylistSession cacheListener;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * When false, onCreateTrackContextMenu leaves out the download and download-and-play entries
	 * for tracks that are not cached.
	 */
	private static boolean cacheEnabled;
	private boolean playlistExpandable;
	private String statusText;
	/**
	 * A track index taken from the launching intent's AutoPlayTrack extra, where -1 means none.
	 * populateList or audioConnection consumes it, whichever first runs with both a playlist and a
	 * service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * -1 means the activity id has not been looked up yet, and onCreate looks it up.
	 */
	int activityId = -1;
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * The most recently started cache sync task. onStop cancels only this one. Earlier tasks that
	 * were replaced here run to completion.
	 */
	private CacheStateUpdater cacheSyncTask;
	private int displayRotation = -1;


    /**
     * Wraps createPlayIntent in a service PendingIntent so the cache service can start playback
     * after a download finishes. FLAG_IMMUTABLE keeps whoever fires it from changing the extras.
     * The caller supplies a distinct requestCode so that each download gets its own pending
     * intent.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                Playlist playlist,
                int trackIndex,
                String trackTitle,
                int requestCode) {

        Intent playIntent = createPlayIntent(
                            context, playlist, trackIndex, trackTitle);

        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Builds a PLAY intent aimed at AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and the title when it is
     * not empty. It also holds a nested pending intent that starts the manager's load of
     * Podcast21325_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
                Playlist playlist,
                int trackIndex,
                String trackTitle) {

        Intent playIntent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_MANAGER_PREFIX",
							Podcast21325_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.TITLE", trackTitle);
        }

        // Add playlist load intent
		//
        Intent playlistIntent = Podcast21325_PlaylistManager.createLoadIntent(context, "Podcast21325_playlist.json");
        // The load intent gets a fresh request code so that it does not match, and reuse the
        // extras of, an earlier pending intent built from the same load intent.
        PendingIntent playlistPendingIntent = PendingIntent.getService(context,
                    RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);

        playIntent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return playIntent;
    }


    /**
     * Builds the share text as "title (artist, album, date) uri" wrapped in the listening_to
     * string, leaving out whichever parts are empty. For example, title "Ep 1" with artist "A" and
     * no album or date gives "Ep 1 (A) " followed by the URI. With no title the text is just the
     * URI. A null item, or one with neither a title nor a URI, gives "".
     */
    private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingText = "";

        if (trackItem != null) {
	        String title = trackItem.title;
			if (title != null && title.length() > 0) {
		        String artist = trackItem.artist;
		        String album = trackItem.album;
		        String date = trackItem.pubDate;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				nowPlayingText = title;
				if (haveArtist || haveAlbum || haveDate) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveDate) {
							// The publication date is parsed and shown as an abbreviated date with
							// no time of day.
							Date d = DateParser.parse(date);
							nowPlayingText += ", " +
								DateUtils.formatDateTime(
									this,
									d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
						}

					} else if (haveAlbum) {
						nowPlayingText += album;
						if (haveDate) {
							Date d = DateParser.parse(date);
							nowPlayingText += ", " +
								DateUtils.formatDateTime(
									this,
									d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
									DateUtils.FORMAT_SHOW_DATE);
						}

					} else {
						// This branch runs only when the date is present, because the enclosing
						// check required at least one of artist, album or date and the other two
						// are absent here.
						Date d = DateParser.parse(date);
						nowPlayingText +=
							DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
					}
					nowPlayingText += ")";
				}
				// The title is non-empty at this point, so this always adds the space that
				// separates the text from the URI.
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += trackItem.uri;
			} else {
		        String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}
        // An empty text stays empty, so that callers can fall back to the screen's name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}


    /**
     * Ringtone types 1, 2 and 3 (ringtone, notification, alarm) are stored as pending and also
     * used as the permission request code, which lets onRequestPermissionsResult map a result back
     * to its type. If write-storage permission is already granted, the ringtone is set at once and
     * the pending values are cleared. Otherwise the method shows a rationale first if Android asks
     * for one, or requests the permission directly.
     */
    private void requestStoragePermissionForRingtone(int pendingRingtoneType, int pendingTrackIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingTrackIndex = pendingTrackIndex;

		if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the user taps, not
								// when the dialog was built.
								ActivityCompat.requestPermissions(
									Podcast21325.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Podcast21325.this.pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending values, so a later onActivityResult
								// or permission result finds nothing to resume.
								Podcast21325.this.pendingRingtoneType = -1;
								Podcast21325.this.pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Podcast21325.this.pendingRingtoneType = -1;
							Podcast21325.this.pendingTrackIndex = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingRingtoneType);
			}

		} else {
			switch (pendingRingtoneType) {
			case 1:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}


    /**
     * Asks the playlist manager to load the saved JSON playlist within the given age limit. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * leads to expandPlaylist. onCreate passes 24 hours (86,400,000 ms), or 0 when track info is
     * being shown or fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(
			"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.LOAD", null, this,
			Podcast21325_PlaylistManager.class);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Podcast21325_playlist.json");
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Used as the live-stream metadata callback. It clears the pending item and task first, so the
     * progress dialog's cancel listener has nothing left to cancel. It then posts to the main
     * thread, where it fills the track info fields, closes progress dialog 3 and opens info dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
		pendingAudioItem = null;
		pendingTask = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// A null result, or one identical to the object LoadResult.empty() returns,
					// takes the plain branch with no stream section.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						// Loaded live stream track info successfully
						//
						String line = System.getProperty("line.separator");
						// When the stream reports a current title, the dialog title becomes the
						// item title, a blank line, then the stream's title.
						String current = loadResult.getTitle();
						if (current.length() > 0) {
							trackInfoTitle =
								audioItem.title + line +
								line + loadResult
										.getTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						// The stream section lists online or offline (any non-zero status counts
						// as online), then current and unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoShoutcast =
							getString(
									loadResult.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							line +
							getString(
								R.string.metadata_current_listeners,
								loadResult.currentListeners,
								loadResult.uniqueListeners) +
							line +
							getString(
								R.string.metadata_peak_listeners,
								loadResult.peakListeners) +
							line +
							getString(
								R.string.metadata_max_listeners,
								loadResult.maxListeners) +
							line +
							getString(
								R.string.metadata_bitrate,
								loadResult.bitrate);
						trackInfoDescription = audioItem.description;
					} else {
						// No live stream metadata
						//
						trackInfoTitle = audioItem.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
					}

					// Each new info dialog starts scrolled to the top. Only a restored instance
					// state brings back an earlier scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}


	/**
	 * Applies the mode to the service and to the screen's playlist and saves its enum name under
	 * REPEAT_MODE. A toast appears only for a non-empty message: the toolbar indicator passes
	 * text, while the options menu passes null and changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

        // Save repeat mode in preferences
		//
        SharedPreferences preferences =
            getSharedPreferences(
                "com.zalvolor.kalilhusarymp3.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns only when the write has finished.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
			// Show toast
			//
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.zalvolor.kalilhusarymp3.SetRingtoneService.ERROR".equals(action)) {


            }
        }
    }


	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // another screen's player does not redraw this list or move its seek bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 0);

                // A state change can alter any row's play or pause indicator, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int position = intent.getIntExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // The time label is looked up lazily and kept for later broadcasts and for
                    // progressRunnable.
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(FormatUtils.formatTime(position));
                    }
                }
            } else if ("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalvolor.kalilhusarymp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
                if (message != null) {
					// Player errors replace the track title text. setTrackTitle also stores the
					// text in statusText so it survives recreation.
					setTrackTitle(message);
                }
            }
        }
    }


	/**
	 * True only when the service reference is present and its playlist matches this screen's by
	 * isSamePlaylist, not by object identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}


    /**
     * Reacts to cache service broadcasts. Status changes redraw the list. A deletion shows a toast
     * only for a URI in this playlist. A finished cache-file load starts a new sync task. Errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			RecyclerView.Adapter recyclerViewAdapter;

            if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }

            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(fromUri);
                }

            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(fromUri);
                    // indexOfUri returns -1 for URIs outside this playlist, so deletions from
                    // other screens' playlists stay silent.
                    boolean isFromCurrentPlaylist = index != -1;
                    if (isFromCurrentPlaylist) {

						// Show toast that cache file was deleted
						//
						Toast.makeText(Podcast21325.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
                }

            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.FILENAME");
                // Both names are accepted because cacheConnection and onStart switch to
                // audio_cache.dat and then merge Podcast21325_cache.dat, and either load may
                // report LOADED.
                if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast21325_cache.dat"))) {

                    // The previous task in the field is replaced without being cancelled. Only the
                    // latest task is cancelled in onStop.
                    cacheSyncTask = new CacheStateUpdater();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast21325.this, errorMessage, Toast.LENGTH_LONG)
							.show();
                }
            }
        }
    }


	/**
	 * Takes playlists from the manager's broadcasts. LOADED and EXPANDED both adopt the manager's
	 * current playlist, reset repeat to OFF, keep the current shuffle mode, sync the service and
	 * rebuild the list. Only LOADED saves again, because the expand request already asks the
	 * manager to save after expanding. NOT_LOADED falls back to expanding from the resource
	 * arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check whether currently playing audio track is from the same playlist
                //
                boolean isSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is set to OFF on every load. The REPEAT_MODE preference that
                // setRepeatMode writes is not read here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // The shuffle mode is taken before the playlist is replaced, so the old list's
                // mode carries over to the new one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Get playlist from the playlist manager
				//
                Playlist currentPlaylist = Podcast21325_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync audio service's playlist object with ours after reloading
					//
					syncServicePlaylist(playlist);

					populateList();
					// savePlaylist also makes this playlist the manager's current one before it
					// sends the SAVE request.
					savePlaylist();
					if (isSamePlaylist) {
						// This repeats the handover that syncServicePlaylist may already have
						// done, and also covers the case where the service had no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

            } else if ("com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too-old saved playlist is rebuilt from the resource arrays, and the
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check whether currently playing audio track is from the same playlist
                //
                boolean isSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Get playlist from the playlist manager
				//
                Playlist currentPlaylist = Podcast21325_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync audio service's playlist object with ours after expanding
					//
					syncServicePlaylist(playlist);

					populateList();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

                // The refresh animation started by expandPlaylist ends here on success, or in the
                // ERROR_EXPANDING case below.
                stopRefreshAnimation();

            } else if ("com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for any name that is not a
					// PlaylistStatus constant, so the manager's STATUS extra must use the exact
					// enum names.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {

					case ERROR_EXPANDING:

						stopRefreshAnimation();
						break;

					default:break;
					}
				}
            }
        }
    }


	/**
	 * Hands newPlaylist to the service while keeping playback where it is. If the service holds a
	 * different playlist (neither sameAs nor isSamePlaylist), it returns and leaves the service
	 * alone. If the service has no playlist, newPlaylist is set on it directly. Otherwise the
	 * player state is copied from the service before the swap.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.beginSync();
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only while it still points at the service's
					// current item. In that case the same index number is copied to the new
					// playlist: an index of 5 stays 5 even if the list's order changed. On a
					// mismatch the item is looked up in the new list, first by item and then by
					// URI.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSameItem(
									serviceList.getItem(trackIndex),
									audioService.getCurrentItem())) {

						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							trackIndex = newPlaylist.indexOf(currentServiceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including when
				// the sameAs check skipped the index recovery.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	/**
	 * The text is kept in statusText so that onSaveInstanceState can restore it. The view is found
	 * lazily because onStop and playTrack drop the reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * Asks the manager to build the playlist from this screen's resource arrays and save it to the
	 * JSON file afterwards. Before that, the manager's current playlist is replaced by an empty
	 * one that carries this screen's id, manual expand mode, current shuffle mode, repeat OFF and
	 * the episode activity name. The result comes back as PLAYLIST_EXPANDED, and the refresh
	 * animation starts now.
	 */
	private void expandPlaylist() {

        Intent intent = new Intent(
			"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast21325_PlaylistManager.class);

		Playlist.ShuffleMode shuffleMode = currentShuffleMode();

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast21325/podcast_playlist_4";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.zalvolor.kalilhusarymp3.Podcast21325_Episode";
		// The manager's current playlist is set before startService sends the request.
		Podcast21325_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast21325_track_files);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast21325_track_titles);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast21325_track_descriptions);
		intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast21325_track_types);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Podcast21325_playlist.json");

        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the refresh menu item does not exist yet, this only sets progressShowing, and
        // onCreateOptionsMenu starts the animation later.
        updateRefreshAction();
    }


    /**
     * Creates the adapter on the first call. Later calls give the existing adapter the new
     * playlist and, when bound, the cache service. The saved scroll position is then restored. A
     * pending autoplay runs only when both a playlist and the service exist, and only if the
     * service is preparing, or is paused on a different playlist.
     */
    private void populateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
				new AudioListAdapter(
					Podcast21325.this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast21325));

        } else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
        }

        restoreScrollPosition();

        // If in startActivity we were told to play track, do that.
        //
        if (playlist != null && audioService != null) {
			// autoPlayTrack is consumed here even when the condition does not play it, so it never
			// triggers twice. For example, a service that is already playing this playlist leaves
			// playback alone.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				boolean isSamePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
				}
			}
			// The pending flag is cleared only once the service is present. Without the service,
			// audioConnection handles it on connect.
			autoPlayPending = false;
        }
    }


    /**
     * The shuffle mode comes from the screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row that savePlaybackState stored in this activity's own
     * preferences. Row 0 is the default.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    /**
     * Stores the first fully visible row (0 when no row is fully visible) together with the
     * playlist's player state name and current index. It does nothing before the layout manager
     * exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * From API 23, Android requires the separate WRITE_SETTINGS grant, checked through
     * Settings.System.canWrite, before a ringtone can be changed. Older versions grant it at
     * install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as having
     * telephony. setAsRingtone uses this to refuse call ringtones on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Expanding the refresh item's action view shows its progress animation. When the menu has not
     * been built yet, progressShowing records the request instead.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }


    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent. The PLAYLIST_SAVED broadcast that answers it causes no
     * change here.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
			"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.action.SAVE", null, this,
			Podcast21325_PlaylistManager.class);
        intent.putExtra("com.zalvolor.kalilhusarymp3.PlaylistManager.extra.FILENAME", "Podcast21325_playlist.json");
        Podcast21325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


	/**
	 * Looks for the file in the cache service's directory. A missing service, or a null or empty
	 * file name, counts as no file.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}


    /**
     * Matches cache entries with files on disk and with the player's state, off the main thread.
     * With a service present, the current item of the same playlist also gets PLAYING, STREAMING
     * or PAUSED, and stale playing entries become STOPPED. Without a service, only the pinned and
     * downloaded files are checked. It returns whether anything changed, and the list is redrawn
     * after a change.
     */
    final class CacheStateUpdater extends AsyncTask<Void, Void, Boolean> {

        public CacheStateUpdater() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isChanged = false;
            // Read once, so that onStop clearing the field cannot stop the loop midway.
            final AudioCacheService audioCacheService = Podcast21325.this.audioCacheService;
            Playlist playlist =
				Podcast21325.this.playlist;

            if (playlist != null && audioCacheService != null) {

                // When storage is unavailable, the file check counts as failed. Every pinned entry
                // is then unpinned and every downloaded entry is reset to NONE.
                boolean checkFiles = StorageUtils.isStorageAvailable();
                // Queued downloads are resumed only when downloading is currently possible.
                boolean keepQueue = StorageUtils.canDownload();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, the empty item makes every isCurrentItem check false,
                    // so no row is marked as playing.
                    AudioItem currentItem = isSamePlaylist ?
						audioService.getCurrentItem() : AudioItem.emptyItem();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
							continue;
                        }

                        String uri = playlistItem.uri;

                        boolean isCurrentItem =
							playlistItem.isSameItem(currentItem);

                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file exists is left as is. A downloaded entry
                            // with its file present is pinned, and without its file it drops back
                            // to NONE.
                            if (cacheItem.pinned) {
                                if (!(checkFiles && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setPinned(uri, false);
									isChanged = true;
                                }

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                if (checkFiles && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
								isChanged = true;
                            }

							CacheItem.CacheStatus status =
								cacheItem.status;

							// Live streams and items that are not downloadable are never queued
							// for download again.
							if (keepQueue && status == CacheItem.CacheStatus.QUEUED) {

								// Re-queue the download of queued items
								//
								if (playlistItem.isDownloadable() &&
									!playlistItem.type.isLiveStream()) {
									audioCacheService
										.downloadFile(playlistItem.uri, false);
								}

							} else if (status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) {

								// A PLAYING or STREAMING mark on any item other than the service's
								// current item of this playlist is turned into STOPPED.
								if (!isSamePlaylist || !isCurrentItem) {
									// Item is no longer playing
									audioCacheService.setStatus(uri,
										CacheItem.CacheStatus.STOPPED);
									isChanged = true;
								}
							}
                        }
                        if (!isSamePlaylist || !isCurrentItem) {
							continue;
                        }
                        CacheItem.CacheStatus status;

						// A current item that is neither playing nor paused, such as one that is
						// stopped or preparing, keeps its cache status. A playing or paused
						// current item reports a change on every run.
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								status = CacheItem.CacheStatus.STREAMING;
							} else {
								status = CacheItem.CacheStatus.PLAYING;
							}
						} else if (audioService.isPaused()) {
							status = CacheItem.CacheStatus.PAUSED;
						} else {
							continue;
						}
						audioCacheService.setStatus(uri, status);

						isChanged = true;
                    }

                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
							continue;
                        }

                        String uri = playlistItem.uri;

                        if (audioCacheService.isCached(uri)) {

                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // Without a service, pinned entries with their file present are
                                // skipped entirely. Others are unpinned or, if downloaded, pinned
                                // or reset as above.
                                if (checkFiles && cachedFileExists(cacheItem.fileName)) {
									continue;
                                }
								audioCacheService.setPinned(uri, false);

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                if (checkFiles && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            } else {
								continue;
                            }
							isChanged = true;
                        }
                    }
                }
            } else if (Podcast21325.this.playlist != null) {

                AudioCacheService cacheService = Podcast21325.this.audioCacheService;
            }
            return isChanged;
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {

            // Redraws only after a change, and never for a cancelled task, which onStop cancels
            // after the views stop being used.
            if (!isCancelled() && isUpdated) {

                if (recyclerView != null) {

                    RecyclerView.Adapter recyclerViewAdapter =
                        recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Opens the episode screen for the tapped row. The playlist is handed over through the
     * manager's static slot, not the intent. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen that
     * is already in the task. The launch goes through AdLoader.show with an IntentLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
			return;
        }

        Intent intent = new Intent(this, Podcast21325_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast21325_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.show(Podcast21325.this,
            new IntentLauncher(Podcast21325.this, intent));
    }


	/**
	 * The group id carries the action and the item id carries the track index, and
	 * onContextItemSelected decodes both. Two sets of entries exist: one for remote downloadable
	 * tracks that are not yet cached, and one for every other track. Share (group 4) is added in
	 * both cases when enabled.
	 */
	@Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
			// A track is current only when the service holds this playlist and the playlist's
			// current index is this track.
			boolean isCurrent = (audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) &&
				playlist.isCurrentIndex(trackIndex);

			// This is the remote, downloadable and not yet cached case. Local, cached or
			// non-downloadable tracks take the else branch.
			if (audioItem != null &&
				audioItem.isDownloadable() && !audioItem.isLocal() &&
				!audioCacheService.isInCache(audioItem.uri)) {


				if (cacheEnabled) {

					// Can download and play
					//
					String url = audioItem.uri;
					boolean shouldEnableDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(url);
						// Download is offered unless the URI is already queued, downloading,
						// downloaded or playing from the cache.
						shouldEnableDownload =
							downloadStatus != CacheItem.CacheStatus.QUEUED &&
							downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
							downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
							downloadStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (shouldEnableDownload) {

						// Download-and-play is left out while the track is streaming, but plain
						// download is still offered.
						boolean canStream = audioCacheService.getStatus(audioItem.uri) !=
							CacheItem.CacheStatus.STREAMING;
						if (canStream) {
							menu.add(11,
								trackIndex,
								0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
							trackIndex,
							0,
							R.string.audio_context_menu_download);
					}
				}

				String url = audioItem.uri;
				boolean isDownloading = audioCacheService != null &&
					audioCacheService.getStatus(url) ==
						CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(13,
						trackIndex,
						0,
						R.string.audio_context_menu_cancel_download);
				}

				String uri = audioItem.uri;
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(uri);
					// Stream is offered only when the track is not already streaming, downloading,
					// downloaded or playing.
					canStream =
						streamStatus != CacheItem.CacheStatus.STREAMING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING;
				}
				if (canStream) {
					menu.add(14,
						trackIndex,
						0,
						R.string.audio_context_menu_stream);
				}
				// In this branch, pause and stop follow the service's live state. The other branch
				// reads the playlist's stored playerState instead.
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16,
						trackIndex,
						0,
						R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17,
						trackIndex,
						0,
						R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18,
							trackIndex,
							0,
							R.string.audio_context_menu_rewind);
					}
				} else {
					int savedPosition =
						audioCacheService.getPosition(audioItem.uri);
					// Rewind is offered for a non-current track only when getPosition returns more
					// than 0.
					if (savedPosition > 0) {
						menu.add(18, trackIndex, 0,
							R.string.audio_context_menu_rewind);
					}
				}

			} else {

				// This branch covers local, already cached or non-downloadable tracks, which can
				// be played directly.
				AudioService.PlayerState playerState =
					playlist.playerState;

				// Play is offered unless this is the current track and it is playing. For example,
				// a paused current track offers play again.
				if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
					menu.add(15,
						trackIndex,
						0,
						R.string.audio_context_menu_play);
				}
				if (isCurrent) {

					if (playerState == AudioService.PlayerState.Playing ||
							playerState == AudioService.PlayerState.Preparing) {
						menu.add(16,
							trackIndex,
							0,
							R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlayerState.Stopped) {
						menu.add(17,
							trackIndex,
							0,
							R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18,
							trackIndex,
							0,
							R.string.audio_context_menu_rewind);
					}
				} else {
					int savedPosition = audioCacheService.getPosition(audioItem.uri);
					if (savedPosition > 0) {
						menu.add(18,
							trackIndex, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				// Delete is shown only for tracks that have a cached copy.
				if (audioItem != null && audioCacheService.isInCache(audioItem.uri)) {
					menu.add(19, trackIndex,
						0,
						R.string.audio_context_menu_delete);
				}
			}
		}

        if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }


	@Override
	protected void onToolbarSwatchReady(int tintColor, int secondaryColor) {

		// A tint of -1 keeps the previous toolbar colour.
		if (tintColor != -1) {
			toolbarColor = tintColor;
		}
	}


    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Prev and next go to the
     * service only while it plays this playlist. Otherwise they just move the screen playlist's
     * cursor and redraw. Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
     * SEQUENTIAL. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
			return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
				// Play always hands this screen's playlist to the service first, so it plays from
				// this list even if another screen's list was loaded.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // The service starts from the playlist's current index, or 0 when there is no
                // playlist.
                intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE", 2);
                startService(intent);


            }
        } else if (id == R.id.pause) {
            if (audioService != null) {

                Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {

                Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    // This only moves the local cursor, so the next play starts from the moved
                    // track.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
                }
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.moveNext(
						Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            String message;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            // The playlists move by this mode from their next advance on.
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // The service's playlist object may differ from the screen's, so both are updated.
            if (audioService != null && audioService.getPlaylist() != null) {
                audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        } else if (id == R.id.indicator_repeat) {

            // The current mode is read from the screen's playlist, else from the service, else
            // taken as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
            case OFF:
                setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
    }


	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21325_activity_title);
    }


	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast";
    }


	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Runs in this order: views, activity id, restored dialog and flag state, autoplay extras,
     * then the playlist. The playlist is not built here while the manager is already loading it,
     * because it will arrive by broadcast once onStart registers the receiver. An expandable
     * playlist is loaded through the manager. Otherwise it is built from resources and shown at
     * once, and autoplay waits for the service connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21325_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
			activityId = ActivityUtils.getActivityId(this, getClass().getName());
		}

		boolean gettingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {

			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");

			pendingAudioItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was running, and it makes the playlist
			// load below pass a maximum age of 0.
			gettingTrackInfo = pendingAudioItem != null;

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressShowing =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification =
				intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here.
        autoPlayPending = false;

        if (!Podcast21325_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast21325_track_types,
				R.array.Podcast21325_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = 0;
				// The 24-hour limit (86,400,000 ms) applies only when the track info dialog is
				// neither showing nor being fetched. Otherwise 0 is passed.
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);

			} else {
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast21325/podcast_playlist_4";
				builder = builder.fromResources(
					this,
					R.array.Podcast21325_track_files,
					R.array.Podcast21325_track_titles,
					R.array.Podcast21325_track_descriptions,
					R.array.Podcast21325_track_types);

				Playlist.ShuffleMode shuffleMode =
					currentShuffleMode();
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.zalvolor.kalilhusarymp3.Podcast21325_Episode";
				playlist = builder.build();
				populateList();
			}
        } else {
			// After recreation, the flags restored from the bundle are kept. Only a fresh start
			// works them out again from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast21325_track_types,
					R.array.Podcast21325_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expand is running, the refresh animation is shown again, or queued until the
			// menu exists.
			if (Podcast21325_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
        }
    }


	/**
	 * Undoes onStart in order. It saves an expandable playlist unless a save is already running,
	 * cancels the sync task, unbinds the player, clears the adapter's session, asks for a cache
	 * save and only then unbinds the cache and clears its field. It then unregisters all four
	 * receivers and drops the cached views.
	 */
	@Override
    public void onStop() {

		super.onStop();

        if (playlistExpandable && !Podcast21325_PlaylistManager.isSaving(this)) {
			savePlaylist();
        }
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
        }
         if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
			adapter.setSession(null);
		}
        // This runs before audioCacheService is set to null below, so the save still gets the
        // bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
    }


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


    /**
     * The track info scroll offset is read from the live dialog only while it is showing.
     * Otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * These fields hold what info dialog 2 shows. showTrackInfo or the tag listener fills them,
	 * and they survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingAudioItem is the track whose info is being fetched, and pendingTask is the task
	 * fetching it. The progress dialog's cancel and onDestroy stop the task.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingTask;
	/**
	 * Holds the last stream URL whose metadata request failed because the server could not be
	 * reached or gave no status. It is written from a task callback, hence volatile.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;


	/**
	 * True for a non-null URI other than the last failed one, so a failed stream is not asked
	 * again until another one fails.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}


	/**
	 * On returning to an expandable playlist, ads are reset and the manager's saved status decides
	 * what to do. EXPANDED expands again, SAVED loads with a 24-hour (86,400,000 ms) limit, and
	 * any other status does nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
			AdLoader
				.reset();

			PlaylistStatus status = Podcast21325_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
        }
    }


    /**
     * Reads the default play mode, binds the player service, starts and binds the cache service,
     * and registers the four local receivers. Each receiver is registered only while its field is
     * null, so a second onStart without an onStop does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);


        // Start and bind to audio service
        //
        if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent(
				"com.zalvolor.kalilhusarymp3.audio.action.START",
				null,
				this,
				AudioService.class);

			intent.putExtra(
				"com.zalvolor.kalilhusarymp3.extra.PLAYER_TYPE",
				2);
			// The player is only bound (BIND_AUTO_CREATE), not started here. playTrack and the
			// buttons start it with explicit actions.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to audio cache service
        //
        if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			// The cache service is started as well as bound, so Android keeps it running after
			// onStop unbinds it.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
				| Context.BIND_IMPORTANT);

        } else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast21325_cache.dat");
			}
        }

        // Register for local audio cache service broadcasts
        //
        if (cacheReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, receiverFilter);
			}
        }

        // Register for local audio service broadcasts
        //
        if (audioReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
			}
        }

        // Register for local ringtone service broadcasts
        //
        if (ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.zalvolor.kalilhusarymp3.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
			}
        }

        // Register for local PlaylistManager broadcasts
        //
        if (playlistReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
				"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction(
				"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction(
				"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction(
				"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction(
				"com.zalvolor.kalilhusarymp3.Podcast21325.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
			}
        }
    }


    /**
     * The same click listener serves OK and Cancel and tells them apart by the `which` argument.
     * Back or an outside tap calls cancelListener.
     */
    private void showPermissionRationale(String rationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }


    /**
     * Request codes 1, 2 and 3 are the ringtone types used by requestStoragePermissionForRingtone.
     * The pending values are cleared after any result, including a denial and codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                String permissions[], int[] grantResults) {

        switch (requestCode) {
        case 1:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:

            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Code 50 is the return from the system write-settings screen. If the grant is now present,
     * the stored ringtone request continues to the storage-permission step. Otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case 50:

            if (canWriteSettings()) {

                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {

                    requestStoragePermissionForRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Managed dialogs: 3 is the indeterminate "getting track info" progress dialog and 2 is the
     * track info dialog. Both are built once here, and onPrepareDialog fills them on each show.
     * Cancelling dialog 3 cancels the fetch and removes the dialog, so that the next show builds
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 3:

            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2:

            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      // Both closing paths clear showingTrackInfo, so a recreation does not show
                      // the dialog again.
                      showingTrackInfo = false;
                  }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	private View trackInfoView;

    /**
     * For dialog 3, starts fetching info for pendingAudioItem. Live streams ask the stream server
     * for metadata, or show plain info when the URI failed before. Asset tracks read tags from the
     * packaged file, and everything else is read over HTTP. With no pending item, the progress
     * dialog is simply removed. For dialog 2, shows each section only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3: {

            final AudioItem trackItem = pendingAudioItem;
            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingAudioItem = trackItem;

                        // Load live stream metadata
                        //
                        ShoutcastInfoTask.ShoutcastInfoListener shoutcastListener = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int statusCode) {
                                // A server that cannot be reached or gives no status is not asked again.
                                if (statusCode == ShoutcastInfoTask.ERROR_NO_STATUS || statusCode == ShoutcastInfoTask.ERROR_UNREACHABLE) {
                                    // Only these two error codes mark the URL as bad. isNewHtml
                                    // then skips the server for that URL the next time.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, LoadResult.empty());
                    return;
                }

                pendingAudioItem = trackItem;

                // Read the track's tags
                //
                TrackInfoTask.TrackInfoListener tagListener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // Null tags become an empty TrackInfo, so the title falls back to the
                        // playlist item's title.
                        TrackInfo info = tags != null ? tags : new TrackInfo();
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);

                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined with the URI. For example,
                        // folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3". An empty or null
                        // folder uses the URI alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                HttpTrackInfoTask uriTask = new HttpTrackInfoTask(tagListener);
                pendingTask = uriTask;
                uriTask.execute(new String[]{trackItem.uri});
                return;
            }

            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }

        case 2:

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistsText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistsText != null) {
                        artistsText.setText(trackInfoArtist);
                        artistsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistsText != null) artistsText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumsText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumsText != null) {
                        albumsText.setText(trackInfoAlbum);
                        albumsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumsText != null) albumsText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restoring the scroll offset is posted so that it runs after the
							// dialog is laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true from a configuration-change retain request until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll row and player state on every pause means they are stored even when
        // the activity is not stopped.
        savePlaybackState();

        retainingInstance = false;
    }


	@Override
	public void onDestroy() {
		// A running info task is cancelled before the activity goes away. The service reference is
		// dropped only here.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu items carry the track index as the item id and the action as the group id,
        // for example group 15 with id 4 means play track 4. These group numbers must match those
        // added in onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 does not carry a track, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
		AudioItem audioItem;

        switch (item.getGroupId()) {
        case 1:

            // Each ringtone type needs two grants in sequence: the write-settings grant first when
            // it is missing, and then the storage permission.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
					requestStoragePermissionForRingtone(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
            }
            break;

        case 2:

            if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionForRingtone(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
            }
            break;

        case 3:

            if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionForRingtone(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
            }
            break;

        case 4:

            if (shareEnabled) {

                Intent shareIntent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // When the track yields no text, the share falls back to "listening to"
                        // followed by the screen's name.
                        if (nowPlayingText.length() == 0) {
							nowPlayingText =
                                getString(R.string.listening_to,
                                ActivityUtils.getActivityName(this, activityId));
                        }
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG)
							.show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
						.show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case 6:

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
					pendingAudioItem = audioItem;
					// showDialog(3) calls onPrepareDialog, which starts the fetch for the stored
					// item.
					showDialog(3);
                }
            }
            break;

        case 11:

            if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

					// Each download-and-play gets its own request code so its pending intent is
					// not merged with an earlier one. Without FLAG_UPDATE_CURRENT, Android reuses a matching
					// pending intent along with its first extras.
					int autoPlayCode = RequestCodes.next();

					PendingIntent playPendingIntent =
						createPlayPendingIntent(
							this, playlist, trackIndex, audioItem.title, autoPlayCode);

					if (playPendingIntent != null) {

						// When bound, the cache service is asked directly to download with
						// autoplay. Otherwise an explicit DOWNLOAD intent carries the URI, the
						// autoplay flag and the play intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(
								audioItem.uri, false, true, playPendingIntent);

						} else {
							Intent intent = new Intent(
								"com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", true);
							intent.putExtra(
								"com.zalvolor.kalilhusarymp3.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}


					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
            break;

        case 12:

            if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri, false);

					} else {
						Intent intent = new Intent("com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.zalvolor.kalilhusarymp3.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
            break;

        case 13:

            if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioCacheService != null && audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

        case 18:

            if (audioService != null && playlist != null) {
                boolean seekComplete = false;
                // Rewinding the playing track seeks the player to 0 and clears its stored
                // position. For any other track only the stored position is cleared. The list is
                // redrawn only when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    audioService.seekTo(0);
                    if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
                    }
                    seekComplete = true;

                } else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
                    seekComplete = true;
                }

                if (seekComplete) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			break;

        case 15:
        // Play and stream both go through playTrack, which lets the service and its cache decide
        // how the audio is fetched.
        case 14:

            playTrack(trackIndex);

            break;

        case 16:

            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service's current track in this playlist is the
                // selected one.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 19:

            if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);

					} else {
						Intent intent = new Intent(
							"com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalvolor.kalilhusarymp3.extra.FROM_URI", audioItem.uri);

						startService(intent);
					}
				}
			}
			break;

        default:

            return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Sets the playlist's current index, takes the item from the adapter, hands the playlist to
     * the service and sends PLAY with the index. A stored position of 0 or more is sent as
     * SEEK_TO: a stored 90000 resumes at 90000, while -1 adds no extra. Nothing is sent without
     * the service or an item. If the service is not bound, it is bound again with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem =
			adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            Intent intent;

            // Initialize seek position to restore track position
            //
            int seekPosition;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
            intent.putExtra("com.zalvolor.kalilhusarymp3.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
				// The value getPosition returns for the URI is sent as SEEK_TO only when it is 0 or
				// more.
				seekPosition = audioCacheService.getPosition(audioItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.zalvolor.kalilhusarymp3.extra.SEEK_TO", seekPosition);
				}
            }

            startService(intent);

            // The title view reference is dropped so that setTrackTitle looks it up afresh.
            trackTitleView = null;

            if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Shows a rationale and, on OK, opens the system screen that lets this package write settings,
     * using request code 50 so that onActivityResult resumes the stored ringtone request. Cancel
     * or back clears the request.
     */
    private void requestWriteSettingsPermission(int pendingRingtoneType, int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalvolor.kalilhusarymp3"));
                            startActivityForResult(
                                intent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Podcast21325.this.pendingRingtoneType = -1;
                            Podcast21325.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast21325.this.pendingRingtoneType = -1;
                    Podcast21325.this.pendingTrackIndex = -1;
                }
            });
    }


    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;


    /**
     * Sends the track to SetRingtoneService only after all checks pass: external storage is
     * mounted, the playlist exists, the index is valid, the track is not a live stream, and the
     * device has telephony when a call ringtone is requested. Notification and alarm sounds do not
     * need telephony. Each refusal shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            AudioItem audioItem;

            if (playlist != null) {
                audioItem =
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }


            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {

                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
                } else {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalvolor.kalilhusarymp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(
					this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, and the callers here
     * pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:

            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:

            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:

            resId = R.string.alarm_sound;
            break;

        default:

            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }


	/**
	 * On connect, an empty service receives this playlist. A service holding the same playlist has
	 * its object adopted by the screen and the adapter, so both share one cursor and state. A
	 * service holding a different playlist is left as it is. A cache sync follows, and then any
	 * pending autoplay runs, without the preparing or paused condition that populateList applies.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
					}
				}

				cacheSyncTask = new CacheStateUpdater();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// If in startActivity we were told to play track, do that.
				//
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The menu is rebuilt so that goto_current_track reflects the newly known service
			// state.
			supportInvalidateOptionsMenu();
		}


		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The service reference stays set until onDestroy.
			audioBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first and this screen's own cache is merged into
			// it. The LOADED broadcast for either file name then starts another sync in the receiver.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast21325_cache.dat");

			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				// autoPlay is set on the service only when it already holds this screen's
				// playlist.
				audioService.setAutoPlay(true);
			}

			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			// This sync can run alongside the one that the LOADED broadcast starts, and the later
			// one replaces it in cacheSyncTask.
			cacheSyncTask = new CacheStateUpdater();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}


		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The adapter's session is cleared so that its rows stop using the disconnected cache.
			cacheListener = null;

			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setSession(null);
			}
		}
	};


	/**
	 * Each tick flips the current-time label between visible and invisible.
	 */
	private BlinkTimer blinkTimer =
	new BlinkTimer
	(new Runnable() {
		public void run() {

			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Shows the service's position on the seek bar and time label, and repeats every 1000 ms while
	 * the service is playing. An unknown position (-1) shows "0:00". It stops when the service is
	 * missing, when the seek bar is gone or when playback ends.
	 */
	private Runnable progressRunnable = new Runnable() {

		public void run() {

			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);

					if (timeCurrentView == null)
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					if (timeCurrentView != null) {
						String timeText = FormatUtils.formatTime(position);
						timeCurrentView.setText(timeText);
					}
				} else {
					seekBar.setProgress(position);
					if (timeCurrentView == null)
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					if (timeCurrentView != null) {
						String timeText = "0:00";
						timeCurrentView.setText(timeText);
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shareVisible is true, the share item is pinned to the toolbar with its icon.
        // Otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is true. A pending animation
        // (progressShowing) starts now that the item exists.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                updateRefreshAction();
            }
        } else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


		return super.onCreateOptionsMenu(inflater, menu, true);
	}


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only while the service holds this playlist and the
        // playlist has a current index.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean isSamePlaylist = playlist != null &&
				audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

            boolean enableGoto = isSamePlaylist && currentIndex != -1;
            gotoMenuItem.setVisible(enableGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Repeat menu items change the mode without a toast. Preferences and goto open other screens.
     * Stop sends the stop action. Share builds its text from the service or the playlist. Refresh
     * saves the playback state and expands the playlist again. The shuffle items and unknown ids
     * are left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:

            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				isHandled = false;
			}
            break;

        case R.id.repeat_mode_all:

            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				isHandled = false;
			}
            break;

        case R.id.repeat_mode_single:

            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				isHandled = false;
			}
            break;

        case R.id.shuffle_mode_off:

            isHandled = false;
            break;

        case R.id.shuffle_mode_on:

            isHandled = false;
            break;

        case R.id.preferences:

            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

            break;

        case R.id.goto_current_track:

            boolean isSamePlaylist = playlist != null &&
				audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

            // A missing service, a different playlist or no current index shows no_current_track
            // instead of opening the episode screen.
            if (!isSamePlaylist || currentIndex == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
            } else {

                intent = new Intent(this, Podcast21325_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);

                Podcast21325_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(intent);
            }
            break;

        case R.id.stop:

            if (audioService != null) {

                intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:

            String shareText = "";

            // While the service is active, its title, unless it is the no_track text, and the
            // current URI are shared. Otherwise the last track of this playlist is used, and the
            // screen's name is the final fallback.
            if (audioService != null && audioService.isActive()) {

                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText += getString(R.string.listening_to, title);
				}
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += trackItem.uri;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

				// Just show where we left off
				//
				AudioItem trackItem = playlist.getCurrentItem();
				shareText = buildNowPlayingText(trackItem);
			}

			if (shareText.length() == 0) {

				shareText = getString(R.string.listening_to,
					ActivityUtils.getActivityName(this, activityId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);
			break;

		case R.id.refresh:

			savePlaybackState();
			// The scroll row is saved first, so that populateList can restore it after the
			// expanded playlist arrives.
			expandPlaylist();

			break;

        default:

            isHandled = false;
            break;
        }

        // Returns true for handled items and otherwise the superclass result.
        return isHandled || super.onOptionsItemSelected(item);
    }
}
