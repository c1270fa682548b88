/*
 * Checks the home screen row by row: each title must match TITLES at the same index, and tapping
 * the row must start the class at that index of SCREENS.
 */
package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher opens the home screen, which lists the playlist screens; a screenshot goes to target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void homeListsTheScreensAndOpensTheOneTapped() throws Exception {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// The ListView is read as the first child of the content frame, so this breaks if the
		// screen's layout root changes.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(MainActivity.SCREENS.length, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			assertEquals(home.getString(MainActivity.TITLES[i]), list.getItemAtPosition(i));
			list.performItemClick(null, i, i);
			// Taking the next started intent also removes it, so each pass sees only the intent
			// from its own tap.
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(MainActivity.SCREENS[i].getName(), opened.getComponent().getClassName());
		}

		ScreenHarness.screenshot(home.getWindow(), "target/home.png");
	}
}
