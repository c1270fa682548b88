/*
 * Passes a loaded track result, together with its item, to the activity's showTrackInfo; on a load
 * error it stores the failing url in the activity only for the two status-page error codes.
 */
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
public final void onTrackLoadError(String url, int errorCode)
  {
    // Only these two codes record the url. Every other code is dropped.
    if ((errorCode == TrackLoader.ERROR_NO_STATUS_PAGE) || (errorCode == TrackLoader.ERROR_NOT_A_STATUS_PAGE))
      this.activity.lastFailedUrl = url;
  }

  @Override
public final void onTrackLoaded(TrackResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
