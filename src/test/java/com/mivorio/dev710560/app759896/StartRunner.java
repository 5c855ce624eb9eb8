/*
 * Drives the app end to end under Robolectric against a local station server, for inspection
 * rather than assertion. start() builds the launcher, taps the list row whose text is the chosen
 * screen's title, builds that screen from the intent the tap started, and later taps the screen's
 * first recycler row. services.run() is called after each screen step and before its snapshot.
 * show() draws each stage's window into a PNG and then prints its texts.
 */
package com.mivorio.dev710560.app759896;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.station.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the program in its host, Robolectric: the launcher, then the screen named by
 * -Dscreen (Audio275766 when none), whose first row is tapped. Each window goes to
 * target/NAME.png and its visible texts to the console. Not part of the test run:
 * mvn -B -q test -Dtest=StartRunner -Dscreen=Audio275766
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StationServer station = new StationServer();
		// The station is up before any screen is built. The finally block stops it even when a
		// step throws.
		station.start(StationServer.DEFAULT_PORT);
		try {
			Services services = new Services();
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			show(launcher, "launcher");
			String name = System.getProperty("screen", "Audio275766");
			// The title comes from the string resource NAME_activity_title, e.g.
			// Audio275766_activity_title. An unknown name gives identifier 0, and getString then
			// throws Resources.NotFoundException.
			String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
			ListView list = (ListView) launcher.findViewById(R.id.screen_list);
			// Every row equal to the title is clicked. If none matches, no activity is started,
			// getNextStartedActivity returns null, and the screen build below throws
			// NullPointerException.
			for (int i = 0; i < list.getCount(); i++) {
				if (title.equals(list.getItemAtPosition(i)))
					shadowOf(list).performItemClick(i);
			}
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			// The started intent is passed on, so the screen is created with whatever the launcher
			// put in it.
			Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			services.run();
			show(screen, name);
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			// findViewByPosition returns null when row 0 is not laid out, e.g. for an empty list,
			// and performClick then throws.
			recycler.getLayoutManager().findViewByPosition(0).performClick();
			services.run();
			show(screen, name + "-playing");
		} finally {
			station.stop();
		}
	}

	private static void show(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The decor view is only sized after setup(). A width or height of 0 makes createBitmap
		// throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist or
		// FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("== " + name + " (target/" + name + ".png)");
		printTexts(root);
	}

	/**
	 * Walks depth first. A view that is not VISIBLE cuts off its whole subtree, so visible
	 * children of a hidden parent are not printed. Empty texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
