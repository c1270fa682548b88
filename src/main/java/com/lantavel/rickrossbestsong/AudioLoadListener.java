package com.lantavel.rickrossbestsong;

final class AudioLoadListener implements TrackLoader.TrackLoadListener {

	final Audio574137 owner;
	final AudioItem item;
	
	AudioLoadListener(Audio574137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackResult trackResult) {
		this.owner.showTrackInfo(this.item, trackResult);
	}
	
	@Override
	public final void onTrackLoadError(String url, int responseCode) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_NOT_A_STATUS_PAGE keep the url in lastBadUrl; any
		// other error is dropped.
		if ((responseCode == TrackLoader.ERROR_NO_STATUS_PAGE)
		|| (responseCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE)) {
			this.owner.lastBadUrl = url;
		}
	}
	
}
