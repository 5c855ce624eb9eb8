/*
 * Checks the track info dialog of screen 66 in three cases. A bundled asset shows the tags
 * Robolectric's metadata retriever was primed with. The live row shows the station's title and
 * status lines. With the station down, a failed lookup shows a toast, and its task is kept rather
 * than repeated on the next request. The station is started only in the live test, and stopStation
 * runs after every test.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.mivorio.station.StationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class Audio275766TrackInfoTest {

	/**
	 * Row indexes on the screen: 0 is a bundled track and 3 the live stream.
	 */
	private static final int BUNDLED = 0;
	private static final int LIVE = 3;
	private final Services services = new Services();
	private final StationServer station = new StationServer();

	@After
	public void stopStation() {
		station.stop();
	}

	@Test
	public void theInfoOfABundledTrackShowsItsTags() throws Exception {
		// Makes Robolectric key file-descriptor sources as asset@offset, so the source built here
		// matches the one the screen builds for the same asset and the primed tags are found.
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
		Dialog dialog = Services.showTrackInfo(screen, BUNDLED);
		assertEquals(screen.getResources().getStringArray(R.array.Audio275766_track_titles)[BUNDLED], Services.text(dialog, R.id.title_text));
		assertEquals("Tone Maker", Services.text(dialog, R.id.artist_text));
		assertEquals("Test tones", Services.text(dialog, R.id.album_text));
		assertEquals("2024", Services.text(dialog, R.id.year_text));
		// A bundled track shows no station status.
		assertEquals("", Services.text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void theInfoOfALiveStreamShowsTheStationsStatus() throws Exception {
		station.setTitle("Evening tones");
		station.start(StationServer.DEFAULT_PORT);
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		Dialog dialog = Services.showTrackInfo(screen, LIVE);
		// On failure the message shows the actual title; it must end with the station's title.
		assertTrue(Services.text(dialog, R.id.title_text), Services.text(dialog, R.id.title_text).endsWith("Evening tones"));
		// The status lines are joined with the platform line separator.
		String nl = System.getProperty("line.separator");
		// The expected lines use zero listeners and 32 for both the maximum listeners and the
		// bitrate.
		assertEquals(screen.getString(R.string.metadata_status_online) + nl
				+ screen.getString(R.string.metadata_current_listeners, 0, 0) + nl
				+ screen.getString(R.string.metadata_peak_listeners, 0) + nl
				+ screen.getString(R.string.metadata_max_listeners, 32) + nl
				+ screen.getString(R.string.metadata_bitrate, 32), Services.text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aStationThatIsDownIsNotAskedAgain() throws Exception {
		Audio275766 screen = Audio275766Test.openFromLauncher(services).get();
		// With no station started, the first request returns no dialog and shows the unable-to-get
		// toast.
		assertEquals(null, Services.showTrackInfo(screen, LIVE));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The failed task stays on the screen; the second request reuses it and falls back to the
		// row's title with an empty status.
		BackgroundTask failed = screen.trackInfoTask;
		Dialog dialog = Services.showTrackInfo(screen, LIVE);
		assertSame(failed, screen.trackInfoTask);
		assertEquals(screen.getResources().getStringArray(R.array.Audio275766_track_titles)[LIVE], Services.text(dialog, R.id.title_text));
		assertEquals("", Services.text(dialog, R.id.shoutcast_text));
	}
}
