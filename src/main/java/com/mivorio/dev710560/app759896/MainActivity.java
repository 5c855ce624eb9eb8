package com.mivorio.dev710560.app759896;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's audio screens by title and opens the one tapped. */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

	/** The screens in the build, with their titles. */
	private static final Class<?>[] SCREENS = { Audio275766.class };
	private static final int[] SCREEN_TITLES = { R.string.Audio275766_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.launcher_title);
		String[] titles = new String[SCREEN_TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(SCREEN_TITLES[i]);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_list);
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.launcher_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
