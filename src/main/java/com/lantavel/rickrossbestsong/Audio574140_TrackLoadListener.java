package com.lantavel.rickrossbestsong;

final class Audio574140_TrackLoadListener
implements TrackLoader.TrackLoadListener
{
  final AudioItem item;
  final Audio574140 activity;

  Audio574140_TrackLoadListener(Audio574140 activity, AudioItem item)
  {
    this.activity = activity; this.item = item;
  }

  @Override
public final void onTrackLoadError(String message, int code)
  {
    // Only these two codes record the message. Every other code is dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedUrl = message;
  }

  @Override
public final void onTrackLoaded(TrackResult result)
  {
    // The item captured at construction is passed on with the result.
    this.activity.showTrackInfo(this.item, result);
  }
}
