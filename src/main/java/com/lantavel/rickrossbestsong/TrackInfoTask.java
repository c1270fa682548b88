package com.lantavel.rickrossbestsong;

import android.os.AsyncTask;

/**
 * A track info lookup that runs in the background and answers on the main thread. The screens keep
 * the running one, so that closing the progress dialog or the screen cancels it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
