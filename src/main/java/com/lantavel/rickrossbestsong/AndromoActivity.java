/*
 * onCreate runs the subclass's setContentView hook and then shows or hides the support action bar,
 * turning on its Up arrow when isParentReachable allows it. onPostCreate, which runs after
 * onCreate, hands the theme's primary and accent colours to onToolbarSwatchReady.
 * onOptionsItemSelected handles an Up press by starting the first class named in
 * getParentClassNamesArray. With the defaults here, no reachable parent and an empty name array,
 * the Up arrow stays off and Up falls through to the framework. A subclass must override both
 * methods to get parent navigation.
 */
package com.lantavel.rickrossbestsong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's content through its setContentView() hook,
 * shows the title bar and leads Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether an activity runs with the theme of the given name. */
	public static class ParentChecker {
		/**
		 * Reads the theme resource that the manifest gives this activity and compares its entry
		 * name, the part after "style/", with themeName. A theme id of 0 means no theme was set
		 * and gives false.
		 */
		public boolean isReachable(Activity activity, String themeName) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && themeName.equals(activity.getResources().getResourceEntryName(theme));
			} catch (PackageManager.NameNotFoundException e) {
				// An activity unknown to the package manager counts as not using the theme.
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		// getSupportActionBar returns null when the theme supplies no action bar, so in that case
		// nothing is shown or hidden.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.show();
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), ThemeAttrs.resolveColor(this, R.attr.colorAccent));
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	/** The toolbar's background and accent colours; -1 means no colour. */
	protected void onToolbarSwatchReady(int colorBackground, int colorAccent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
			// CLEAR_TOP brings back an existing parent instance and drops the screens above it,
			// and finish() removes this one as well.
			startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
