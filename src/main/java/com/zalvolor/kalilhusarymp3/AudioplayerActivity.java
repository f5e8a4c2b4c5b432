/*
 * Each subclass supplies its playlist manager class, its four resource arrays and access to the
 * manager's static playlist; the base class drives the rest. onCreate asks the manager to LOAD the
 * saved playlist. The receiver registered in onStart then either expands a fresh playlist from the
 * arrays or shows the loaded or expanded one in an AudioListAdapter. onStart and onStop bind and
 * unbind AudioService. Track info runs as a chain: the context-menu choice, the progress dialog,
 * the screen's lookup in onPrepareDialog, then the track-info dialog filled through
 * setTrackInfoText.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Audioplayer_* screens: the screen's track list, from its R.array.<Screen>_track_* arrays
 * through its own playlist manager (LOAD, EXPAND when not loaded, SAVE); a tap plays the track
 * through AudioService. A screen with track-info steps offers them in the row's context menu and
 * shows what they set in the track-info dialog.
 */
public abstract class AudioplayerActivity extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * This prefix of every extra key is the same for all screens; only the actions differ per
     * screen, through prefix.
     */
    private static final String EXTRA = "com.zalvolor.kalilhusarymp3.PlaylistManager.extra.";

    /** The manager's action and broadcast prefix, and the screen's playlist file and id. */
    private final String prefix = "com.zalvolor.kalilhusarymp3." + getClass().getSimpleName() + ".PlaylistManager.";
    /**
     * For Audioplayer_1603470956_3db39a24f8 this is
     * Audioplayer_1603470956_3db39a24f8_playlist.json, and its load action is
     * com.zalvolor.kalilhusarymp3.Audioplayer_1603470956_3db39a24f8.PlaylistManager.action.LOAD.
     * getClass() gives the runtime subclass, so each screen has its own file and actions.
     */
    private final String fileName = getClass().getSimpleName() + "_playlist.json";

    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows and hands to AudioService; it is null until the first LOADED
     * or EXPANDED broadcast, and taps are ignored while it is null.
     */
    Playlist playlist;
    /**
     * Set only while bound, from onServiceConnected until onStop or a disconnect.
     */
    AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread, so steps posted here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // == Track info
    AudioItem pendingItem;
    /**
     * Kept so that onDestroy and the progress dialog's cancel can stop the running lookup;
     * dismissLoading clears it.
     */
    TrackInfoTask<?, ?> trackInfoTask;
    boolean trackInfoLoaded;
    private String trackInfoText;
    /**
     * The inflated dialog body, kept so that later text updates reach a dialog that is already
     * shown.
     */
    private View trackInfoView;

    /** The playlist manager of the screen. */
    abstract Class<?> getManagerClass();

    /** The screen's files, titles, descriptions and track types arrays. */
    abstract int[] getTrackArrays();

    /** The manager's current playlist. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** Looks up an item's track info with the screen's own steps; only screens with them offer it. */
    void lookUpTrackInfo(AudioItem item) {
    }

    /** Fills the track-info text from the fields the screen's steps set. */
    void updateTrackInfo() {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A saved playlist up to 24 hours old; else PLAYLIST_NOT_LOADED, and it is expanded.
        Intent intent = new Intent(prefix + "action.LOAD", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // 24L makes the extra a long: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent("com.zalvolor.kalilhusarymp3.audio.action.START", null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        // BIND_AUTO_CREATE creates the service if needed. audioService is set only later, in
        // onServiceConnected, so taps made before that are dropped.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onStart and unregistered in onStop, so playlist broadcasts reach the
        // screen only while it is started.
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(audioConnection);
        // Cleared at once rather than on disconnect, so onItemClick stops using the service as
        // soon as the screen stops.
        audioService = null;
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its result is not delivered to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        dismissLoading();
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED brings no playlist, so it starts an expansion instead of reading the
            // manager's playlist.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            Playlist newPlaylist = getManagerPlaylist();
            if (newPlaylist == null) {
                return;
            }
            playlist = newPlaylist;
            // The adapter is made once, on the first playlist, with this activity for its first
            // three arguments; later broadcasts only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(AudioplayerActivity.this, AudioplayerActivity.this,
                        AudioplayerActivity.this, playlist, R.layout.audio_list_row_audio583525));
            } else {
                ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            // A loaded playlist is written back through the manager; an expanded one it saves itself.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                savePlaylist();
            }
        }
    };

    /** The manager builds the playlist from the screen's arrays around a seed with its id, then saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // For Audioplayer_1603470956_3db39a24f8 the id is
        // Audioplayer_1603470956_3db39a24f8/playlist_0.
        builder.id = getClass().getSimpleName() + "/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.activityClassName = getClass().getName();
        // The seed goes to the manager before the intent is sent, because EXPAND carries only the
        // array ids and the file name.
        setManagerPlaylist(builder.build());
        int[] arrays = getTrackArrays();
        Intent intent = new Intent(prefix + "action.EXPAND", null, this, getManagerClass());
        // Indexes 0 to 3 follow getTrackArrays' order: files, titles, descriptions, track types. A
        // subclass returning fewer than four ids throws ArrayIndexOutOfBoundsException here.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(prefix + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // The SAVE intent names only the file, so the playlist is handed to the manager first.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the ServiceBinder's serviceRef and kept until onStop or a
            // disconnect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Plays the tapped track: the service takes this playlist and plays from that index. */
    @Override
    public void onItemClick(int position) {
        // Taps made before the playlist arrives or the service binds are dropped, as are positions
        // the playlist does not accept.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The index is set before the playlist goes to the service. notifyDataSetChanged at the
        // end rebinds every row, so the activated mark follows the new current track.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setResumable(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        startService(intent);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Subclasses add their track-info item in group 6, with the row's position as item id.
        // That id is checked against the playlist again, since the playlist may have changed after
        // the menu was built.
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // showDialog runs onPrepareDialog on every showing, and onPrepareDialog starts the
            // lookup for pendingItem.
            showDialog(DIALOG_PROGRESS);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Built on the first showDialog. trackInfoText set before then appears at once, and
            // setTrackInfoText updates the view later.
            trackInfoView = getLayoutInflater().inflate(R.layout.audioplayer_track_info, null);
            ((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(trackInfoText);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    trackInfoLoaded = false;
                }
            });
            return dialog;
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the lookup and clears its state. removeDialog discards this
                    // dialog, so the next showDialog builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    dismissLoading();
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // pendingItem is null once a lookup has ended, so showing the dialog again then starts
        // nothing.
        if (id == DIALOG_PROGRESS && pendingItem != null) {
            lookUpTrackInfo(pendingItem);
        }
    }

    /**
     * Runs a screen's steps for an item: a live stream's data (the fallback for a stream whose
     * lookup failed before), the tags of an asset or a remote file, the error when the asset
     * cannot be opened.
     */
    void lookUpTrackInfo(AudioItem item, String failedUri, TrackInfoTask.TrackInfoListener tagsStep,
            ShoutcastInfoTask.ShoutcastInfoListener streamStep, Runnable fallbackStep, Runnable errorStep) {
        if (item.type.isLiveStream()) {
            // equals with a null failedUri is false, so with no failed stream a request is always
            // made. A match skips the network and posts the fallback.
            if (item.uri.equals(failedUri)) {
                uiHandler.post(fallbackStep);
                return;
            }
            ShoutcastInfoTask task = new ShoutcastInfoTask(streamStep);
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetTrackInfoTask task = new AssetTrackInfoTask(tagsStep);
                // openFd throws IOException when the asset cannot be opened; the catch clears the
                // lookup state and posts the error step.
                task.execute(getAssets().openFd(playlist.getAssetPath(item)));
                trackInfoTask = task;
            } catch (IOException e) {
                dismissLoading();
                uiHandler.post(errorStep);
            }
        } else {
            HttpTrackInfoTask task = new HttpTrackInfoTask(tagsStep);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The lookup has ended: no task, no pending item. */
    void dismissLoading() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            // Scrolled back to the top so that a reused dialog does not open where the last track
            // left it.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** The track-info dialog's text: the title, or its placeholder, then each non-empty line. */
    void setTrackInfoText(String title, String... lines) {
        // With title null and lines ("A", null, "", "B"), the text is the no-title string, then
        // "\nA\nB". Null and empty lines leave no blank line.
        StringBuilder text = new StringBuilder(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        for (String line : lines) {
            if (line != null && line.length() > 0) {
                text.append('\n').append(line);
            }
        }
        trackInfoText = text.toString();
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(trackInfoText);
        }
    }

    /** A tag with its label; null when the tag is empty. */
    String label(int labelRes, String value) {
        // getString puts the value into the label's format; a null result is then dropped by
        // setTrackInfoText.
        return value != null && value.length() > 0 ? getString(labelRes, value) : null;
    }

    /** The item's title and, after a blank line, the title the stream plays now. */
    static String streamTitle(AudioItem item, LoadResult result) {
        // With item title "Radio" and stream title "Song" this gives "Radio\n\nSong"; an empty
        // stream title gives just "Radio".
        return result.getTitle().length() > 0 ? item.title + "\n\n" + result.getTitle() : item.title;
    }

    /** A live stream's status: online or offline, listeners, peak, maximum, bitrate. */
    String streamData(LoadResult result) {
        // Any non-zero status counts as online. The five lines are joined by newlines with none at
        // the end, and current and unique listeners share the second line.
        return getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, result.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, result.bitrate);
    }
}
