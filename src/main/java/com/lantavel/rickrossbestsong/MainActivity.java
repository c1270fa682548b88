/*
 * Each row's position in the list selects the screen class at the same position, so a tap opens
 * the matching playlist screen.
 */
package com.lantavel.rickrossbestsong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the playlist screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * SCREENS and TITLES are parallel arrays: entry i of TITLES labels row i, and a tap on row i
	 * opens SCREENS[i], so both need the same length and order.
	 */
	static final Class<?>[] SCREENS = { Audio573395.class, Audio573400.class, Audio574037.class, Audio574038.class,
			Audio574137.class, Audio574140.class, Audio574146.class, Audio574148.class, Audio574151.class };
	static final int[] TITLES = { R.string.Audio573395_activity_title, R.string.Audio573400_activity_title,
			R.string.Audio574037_activity_title, R.string.Audio574038_activity_title, R.string.Audio574137_activity_title,
			R.string.Audio574140_activity_title, R.string.Audio574146_activity_title, R.string.Audio574148_activity_title,
			R.string.Audio574151_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		// The rows follow the order of TITLES, which keeps each position in step with SCREENS.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
