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
		// Only codes -3 and -1 keep the url in lastBadHtml; any other error is dropped.
		if ((responseCode == -3)
		|| (responseCode == -1)) {
			this.owner.lastBadHtml = url;
		}
	}
	
}
