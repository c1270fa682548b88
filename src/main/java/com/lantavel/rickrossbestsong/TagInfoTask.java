/*
 * doInBackground opens the first source with the subclass's setDataSource, reads four tags and
 * releases the retriever on every path. onPostExecute then hands the result, or null after an
 * exception, to the callback on the main thread.
 */
package com.lantavel.rickrossbestsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track file's tags; the callback gets null when the file could not be read. */
abstract class TagInfoTask<Source> extends TrackInfoTask<Source, TrackInfo> {

	private final TrackInfoCallback callback;

	TagInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

	@Override
	protected TrackInfo doInBackground(Source... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is used; when setDataSource cannot open it, it throws into the
			// catch below.
			setDataSource(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		}
		catch (IOException | RuntimeException e) {
			return null;
		}
		finally {
			try {
				// Releasing in finally frees the retriever on failure too; any IOException from
				// release is ignored, as the result is already decided.
				retriever.release();
			}
			catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
