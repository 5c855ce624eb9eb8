package com.mivorio.dev710560.app759896;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: the content and its toolbar (R.id.toolbar), up navigation to the parent screen,
 * and a page view for analytics when the screen starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** A detail screen goes back to where it came from on up; others open their parent. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract boolean isParentReachable();

	/** True when the screen colours the status bar itself, with the theme's dark primary colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Class names of the parent screens; the first is opened on up. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.trackPageView(getActivityTypeForAnalytics());
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The colours of an artwork's swatch for the toolbar and its text; -1 is no colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && toolbarColor != -1)
			actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
	}

	/** Finishes the screen's options menu; with tintIcons the item icons take the toolbar text colour. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			int color = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme)));
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (isDetailActivity()) {
				finish();
			} else {
				Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen may show up navigation in a navigation style. */
	public static class ParentChecker {

		/** In the "material" style, a screen may go up when it names a parent other than itself. */
		public boolean isAllowed(Activity activity, String style) {
			if (!"material".equals(style) || !(activity instanceof MivorioActivity))
				return false;
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			return parents != null && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}
}
