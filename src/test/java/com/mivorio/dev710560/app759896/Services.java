package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.mivorio.station.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does for the tests what Android does for the app: binds the screens to the real services and
 * hands each service start to its service. Robolectric's MediaPlayer is given a 3 s length for
 * every data source.
 */
final class Services {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
	final AudioService audio;

	Services() {
		// The screens and the player bind the cache with this intent; the player binds it as it is created.
		Intent bindCache = new Intent("com.mivorio.dev710560.app759896.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
	}

	/** Runs the services started so far, then what they post to the main thread. */
	@SuppressWarnings("unchecked")
	void run() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				try {
					Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
					Robolectric.buildIntentService(service, intent).create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Taps the launcher's row with the screen's title, opens the screen it starts and runs the services. */
	<T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen, int titleId) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (launcher.getString(titleId).equals(list.getItemAtPosition(i)))
				shadowOf(list).performItemClick(i);
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("the launcher did not open " + screen.getName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		run();
		return controller;
	}

	/**
	 * Opens a screen from the launcher with the station up and checks that its rows show its track
	 * titles (the feed stands for its episodes), that a tap on the first row plays it, with its title
	 * and the pause button shown, and that the live row's info shows the station's title.
	 */
	<T extends Activity> T opensListsAndPlays(Class<T> screen, int titleId, int titlesId) {
		StationServer station = new StationServer();
		try {
			station.setTitle("Evening tones");
			station.start(StationServer.DEFAULT_PORT);
			T activity = openFromLauncher(screen, titleId).get();
			Resources res = activity.getResources();
			String[] titles = res.getStringArray(titlesId);
			String[] types = res.getStringArray(res.getIdentifier(res.getResourceEntryName(titlesId).replace("titles", "types"), "array", app.getPackageName()));
			for (int i = 0; i < titles.length; i++) {
				if (!"feed".equals(types[i]))
					assertEquals(titles[i], Audio275766Test.text(Audio275766Test.row(activity, i), R.id.row_title));
			}
			Audio275766Test.row(activity, 0).performClick();
			run();
			assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
			assertEquals(titles[0], Audio275766Test.text(activity.getWindow().getDecorView(), R.id.track_title));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
			String info = text(showTrackInfo(activity, Arrays.asList(types).indexOf("live")), R.id.title_text);
			assertTrue(info, info.endsWith("Evening tones"));
			return activity;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			station.stop();
		}
	}

	/**
	 * Plays a screen's third row (a remote track) and picks "pause" from its menu once another row
	 * plays, which leaves that row playing; picked while the third row plays, it pauses.
	 */
	void rowMenusPauseActsOnlyOnTheCurrentRow(Activity screen) {
		Audio275766Test.row(screen, 2).performClick();
		run();
		// Its menu is still open when another row starts.
		AlertDialog menu = longPress(screen, 2);
		Audio275766Test.row(screen, 0).performClick();
		run();
		pick(menu, screen.getString(R.string.cache_menu_pause));
		run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		Audio275766Test.row(screen, 2).performClick();
		run();
		pick(screen, 2, R.string.cache_menu_pause);
		run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
	}

	/** Long-presses a row and picks "track info" from its menu, then waits for the info dialog (null after a toast). */
	static Dialog showTrackInfo(Activity screen, int index) throws InterruptedException {
		AlertDialog menu = longPress(screen, index);
		int toasts = ShadowToast.shownToastCount();
		pick(menu, screen.getString(R.string.audio_context_menu_track_info));
		for (int wait = 0; wait < 100 && (ShadowDialog.getLatestDialog() == menu || ShadowDialog.getLatestDialog() instanceof ProgressDialog); wait++) {
			idle();
			if (ShadowToast.shownToastCount() > toasts)
				return null;
			Thread.sleep(50);
		}
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a view of the dialog, or "" when the view is hidden. */
	static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? Audio275766Test.text(view, id) : "";
	}

	/** Long-presses a row and returns its context menu, as shown. */
	static AlertDialog longPress(Activity screen, int index) {
		assertTrue(Audio275766Test.row(screen, index).performLongClick());
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<String> menuTitles(Activity screen, int index) {
		AlertDialog menu = longPress(screen, index);
		List<String> titles = titles(menu);
		menu.dismiss();
		return titles;
	}

	private static List<String> titles(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/** Long-presses the row and picks the entry with the title titleId. */
	static void pick(Activity screen, int index, int titleId) {
		pick(longPress(screen, index), screen.getString(titleId));
	}

	/** Picks the entry with the title from a shown row menu. */
	static void pick(AlertDialog menu, String title) {
		List<String> titles = titles(menu);
		assertTrue("no menu entry " + title + " in " + titles, titles.contains(title));
		shadowOf(menu.getListView()).performItemClick(titles.indexOf(title));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
