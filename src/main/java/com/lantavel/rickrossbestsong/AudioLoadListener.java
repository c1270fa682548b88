package com.lantavel.rickrossbestsong;

final class AudioLoadListener implements DownloadListener {

	final Audio574137 owner;
	final AudioItem item;
	
	AudioLoadListener(Audio574137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackResult trackResult) {
		Audio574137.showTrackInfo(this.owner, this.item, trackResult);
	}
	
	@Override
	public final void onError(String message, int responseCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; any other error is dropped.
		if ((responseCode == -3)
		|| (responseCode == -1)) {
			this.owner.lastBadHtml = message;
		}
	}
	
}
