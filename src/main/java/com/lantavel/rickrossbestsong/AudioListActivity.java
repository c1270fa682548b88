package com.lantavel.rickrossbestsong;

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
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens Audio573400, Audio574140, Audio574146 and Audio574151 share: the playlist that
 * the screen's manager loads, or else expands from the screen's four arrays and saves; a tap plays
 * a track through AudioService; a long press offers Track info, which the screen's own helpers
 * answer: the progress dialog (3) starts the lookup, and the info dialog (2) shows its result.
 */
abstract class AudioListActivity extends AndromoActivity implements
		PlaylistAdapter.ItemSelectListener,
		PlaylistAdapter.ItemContextListener {

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final String EXTRA = "com.lantavel.rickrossbestsong.PlaylistManager.extra.";

	private final int titleRes;
	private final String playlistId;
	private final String managerPrefix;
	private final Class<?> managerClass;
	private final int[] trackArrays;

	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private View trackInfoView;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/** The arrays are the files, titles, descriptions and track types, in that order. */
	AudioListActivity(int titleRes, String playlistId, String managerPrefix, Class<?> managerClass, int... trackArrays) {
		this.titleRes = titleRes;
		this.playlistId = playlistId;
		this.managerPrefix = managerPrefix;
		this.managerClass = managerClass;
		this.trackArrays = trackArrays;
	}

	/** The playlist the screen's manager holds. */
	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/** A live stream's url whose status page gave no status. */
	abstract String getLastFailedUrl();

	/** The screen's TrackLoadListener: gets a live stream's status. */
	abstract TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item);

	/** The screen's TrackInfoCallback: gets a file's tags. */
	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	/** The screen's ShowBasicTrackInfoRunnable: the info dialog for a file whose tags can't be read. */
	abstract Runnable newTrackOnlyInfo(AudioItem item);

	/** The screen's TrackInfoErrorRunnable: the toast when there is nothing to look up. */
	abstract Runnable newTrackInfoFailure();

	/**
	 * Sets the info fields for a live stream: the title and status given, no tags, and the item's
	 * own last field; marks the info dialog as showing.
	 */
	abstract void setStreamInfo(AudioItem item, String title, String status);

	/** Fills the info dialog's views from the screen's fields. */
	abstract void updateTrackInfoViews();

	/** Marks the info dialog as closed. */
	abstract void onTrackInfoClosed();

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction())) {
				// The service moved on: the playing mark follows the playlist's current track.
				recyclerView.getAdapter().notifyDataSetChanged();
				return;
			}
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
				return;
			}
			// Loaded or expanded: the manager holds the playlist.
			playlist = getManagerPlaylist();
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	};

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return new AndromoActivity.ParentChecker().isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio574148));

		IntentFilter intents = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		intents.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		intents.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		intents.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		intents.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, intents);

		// The saved playlist while it is less than a day old; else PLAYLIST_NOT_LOADED expands it.
		Intent load = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
		load.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		startService(load);

		bindService(new Intent("com.lantavel.rickrossbestsong.audio.action.START", null, this, AudioService.class),
				audioServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			clearTrackInfo();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
		unbindService(audioServiceConnection);
		super.onDestroy();
	}

	private String getPlaylistFileName() {
		return getClass().getSimpleName() + "_playlist.json";
	}

	/** The manager expands the playlist it holds, a shell with this screen's id, and saves the result. */
	private void expandPlaylist() {
		Playlist shell = new Playlist();
		shell.id = playlistId;
		setManagerPlaylist(shell);
		Intent expand = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
		expand.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
		expand.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
		expand.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	@Override
	public void onItemSelected(int index) {
		if (index < 0 || playlist == null || audioService == null) return;
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		play.putExtra("com.lantavel.rickrossbestsong.extra.TRACK_INDEX", index);
		startService(play);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != TRACK_INFO_GROUP_ID) return super.onContextItemSelected(item);
		// Showing the progress dialog starts the lookup; a row the list no longer has gives none.
		pendingTrackItem = playlist.getItem(item.getItemId());
		showDialog(DIALOG_PROGRESS);
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			updateTrackInfoViews();
			return;
		}
		if (id != DIALOG_PROGRESS) return;
		AudioItem item = pendingTrackItem;
		if (item == null) {
			handler.post(newTrackInfoFailure());
		}
		else if (item.trackType.isLiveStream()) {
			// A stream whose status page gave no status is not asked again.
			if (item.url.equals(getLastFailedUrl())) {
				showTrackInfo(item, TrackResult.empty());
				return;
			}
			TrackLoader task = new TrackLoader(newTrackLoadListener(item));
			trackInfoTask = task;
			task.execute(item.url);
		}
		else if (item.isAsset()) {
			try {
				AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
				task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
				trackInfoTask = task;
			}
			catch (IOException e) {
				clearTrackInfo();
				handler.post(newTrackOnlyInfo(item));
			}
		}
		else {
			StreamInfoTask task = new StreamInfoTask(newTrackInfoCallback(item));
			trackInfoTask = task;
			task.execute(item.url);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onTrackInfoClosed();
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
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) trackInfoTask.cancel(true);
					clearTrackInfo();
					removeDialog(DIALOG_PROGRESS);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/** The lookup has answered, or is given up. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) trackInfoView.scrollTo(0, 0);
	}

	/**
	 * Shows a live stream's status in the info dialog: the song it plays after the track's title,
	 * and the listeners; the empty result shows the track alone. Posted, as the lookup may still be
	 * preparing the progress dialog that this removes.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		clearTrackInfo();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				String lineSep = System.getProperty("line.separator");
				String title = item.title;
				String status = "";
				if (result != TrackResult.empty()) {
					if (result.getTitle().length() > 0) title += lineSep + lineSep + result.getTitle();
					status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				setStreamInfo(item, title, status);
				updateTrackInfoViews();
				prepareTrackInfoDialog();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * Fills the info dialog while it exists. A section shows only with text; the fourth and the
	 * last are headed as the screen names them.
	 */
	void fillTrackInfoViews(String title, String artist, String album, int fourthHeading, String fourth, String status,
			int lastHeading, String last) {
		if (trackInfoView == null) return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
		((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(fourthHeading);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, fourth);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, status);
		((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(lastHeading);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, last);
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
