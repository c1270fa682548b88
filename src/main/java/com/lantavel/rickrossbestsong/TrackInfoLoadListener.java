package com.lantavel.rickrossbestsong;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {

	final Audio574148 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio574148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoadError(String url, int errorCode) {
		// The url is kept on the activity only for these two error codes; other failures leave
		// lastBadUrl unchanged.
		if ((errorCode == TrackLoader.ERROR_NO_STATUS_PAGE) || (errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE)) {
			activity.lastBadUrl = url;
		}
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		this.activity.showTrackInfo(item, result);
	}

}
