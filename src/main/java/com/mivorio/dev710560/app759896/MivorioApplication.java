package com.mivorio.dev710560.app759896;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

/**
 * The app's process: sets the download directory, and keeps the analytics session to the time the
 * app is in the foreground. A session opens when an activity starts without one (AppLaunchListener
 * logs app_launch) and ends when the last started activity stops.
 */
public class MivorioApplication extends Application implements Application.ActivityLifecycleCallbacks {

	/** Activities started and not stopped yet. */
	private int startedActivities;

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheMap.setDirectory(this);
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		if (!FlurryAgent.isSessionActive())
			FlurryAgent.onStartSession(new AppLaunchListener());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// A screen recreated for a configuration change (e.g. rotation) keeps the session.
		if (--startedActivities == 0 && !activity.isChangingConfigurations())
			AnalyticsHelper.endSession();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
