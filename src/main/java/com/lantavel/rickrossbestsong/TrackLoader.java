package com.lantavel.rickrossbestsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". The listener gets the
 * result on the main thread; when the page can't be read it first gets the error, then the empty
 * result.
 */
public class TrackLoader extends TrackInfoTask<String, TrackResult> {

	public interface TrackLoadListener {
		void onTrackLoaded(TrackResult result);

		void onTrackLoadError(String url, int errorCode);
	}

	/** The page is no SHOUTcast status: asking again won't help. */
	public static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached or read; it may answer later. */
	public static final int ERROR_CONNECTION = -2;
	/** The server has no status page. */
	public static final int ERROR_NO_STATUS_PAGE = -3;

	private final TrackLoadListener listener;
	private String url;
	private int errorCode;

	public TrackLoader(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// SHOUTcast answers a player with the stream itself, and a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_STATUS_PAGE;
				return null;
			}
			InputStream in = connection.getInputStream();
			String page;
			try {
				page = new String(Playlist.readAll(in), "UTF-8");
			}
			finally {
				in.close();
			}
			String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				errorCode = ERROR_NOT_A_STATUS_PAGE;
				return null;
			}
			TrackResult result = new TrackResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.title = fields[6].trim();
			return result;
		}
		catch (NumberFormatException e) {
			errorCode = ERROR_NOT_A_STATUS_PAGE;
			return null;
		}
		catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (result == null) {
			listener.onTrackLoadError(url, errorCode);
			result = TrackResult.empty();
		}
		listener.onTrackLoaded(result);
	}
}
