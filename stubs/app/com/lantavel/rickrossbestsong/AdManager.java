package com.lantavel.rickrossbestsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens call it where ads would
 * show, and it shows nothing.
 */
public class AdManager {

	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
