package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.station.StationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class Audio275766TrackInfoTest {

	private static final int BUNDLED = 0;
	private static final int LIVE = 3;
	private final Services services = new Services();
	private final StationServer station = new StationServer();

	@After
	public void stopStation() {
		station.stop();
	}

	/** Long-presses a row and picks "track info" from its menu, then waits for the info dialog. */
	private static Dialog showTrackInfo(Audio275766 screen, int index) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		Audio275766Test.row(screen, index).createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info)))
				trackInfo = menu.getItem(i);
		}
		Dialog before = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		screen.onContextItemSelected(trackInfo);
		for (int wait = 0; wait < 100 && (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog() instanceof ProgressDialog); wait++) {
			Services.idle();
			if (ShadowToast.shownToastCount() > toasts)
				return null;
			Thread.sleep(50);
		}
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? Audio275766Test.text(view, id) : "";
	}

	@Test
	public void theInfoOfABundledTrackShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		AssetFileDescriptor asset = services.app.getAssets().openFd("Audio275766/tone_a440.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		Dialog dialog = showTrackInfo(screen, BUNDLED);
		assertEquals(screen.getResources().getStringArray(R.array.Audio275766_track_titles)[BUNDLED], text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Test tones", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void theInfoOfALiveStreamShowsTheStationsStatus() throws Exception {
		station.setTitle("Evening tones");
		station.start(StationServer.DEFAULT_PORT);
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		Dialog dialog = showTrackInfo(screen, LIVE);
		assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).endsWith("Evening tones"));
		String nl = System.getProperty("line.separator");
		assertEquals(screen.getString(R.string.metadata_status_online) + nl
				+ screen.getString(R.string.metadata_current_listeners, 0, 0) + nl
				+ screen.getString(R.string.metadata_peak_listeners, 0) + nl
				+ screen.getString(R.string.metadata_max_listeners, 32) + nl
				+ screen.getString(R.string.metadata_bitrate, 32), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aStationThatIsDownIsNotAskedAgain() throws Exception {
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		assertEquals(null, showTrackInfo(screen, LIVE));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		BackgroundTask failed = screen.trackInfoTask;
		Dialog dialog = showTrackInfo(screen, LIVE);
		assertSame(failed, screen.trackInfoTask);
		assertEquals(screen.getResources().getStringArray(R.array.Audio275766_track_titles)[LIVE], text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}
}
