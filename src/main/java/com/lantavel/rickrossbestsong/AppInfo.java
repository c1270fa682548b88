package com.lantavel.rickrossbestsong;

import android.content.Context;

/** The app's name, which the screens share when there is no track to share. */
public class AppInfo {

	/** The string resource of the app's label. */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
