package com.lantavel.rickrossbestsong;

/** Gets the tags that AssetInfoTask or StreamInfoTask read, on the main thread; null when none could be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
