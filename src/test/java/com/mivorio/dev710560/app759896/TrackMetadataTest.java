/*
 * Pins TrackMetadata.parse on station status pages. The text between <body> and </body> is read as
 * six integers and a title that keeps any further commas. Short, non-numeric or body-less input
 * gives the shared empty() instance, which assertSame checks by identity.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TrackMetadataTest {

	@Test
	public void readsTheSevenFieldsOfTheBody() {
		// Field order is current, online, peak, max, unique, bitrate, title. Markup before the
		// body is ignored.
		TrackMetadata metadata = TrackMetadata.parse(
				"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,7,100,5,128,Some Artist - Some Song</body></html>");
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(7, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(5, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Some Artist - Some Song", metadata.getSummary());
	}

	@Test
	public void keepsTheCommasOfTheTitle() {
		TrackMetadata metadata = TrackMetadata.parse("<html><body>0,0,0,10,0,64,One, two, three</body></html>");
		assertEquals(0, metadata.online);
		assertEquals(64, metadata.bitrate);
		assertEquals("One, two, three", metadata.getSummary());
	}

	@Test
	public void anEmptyTitleIsRead() {
		// The trailing comma still makes seven fields, the last empty, so this is not a short
		// body.
		assertEquals("", TrackMetadata.parse("<body>1,1,1,10,1,32,</body>").getSummary());
	}

	@Test
	public void aShortBodyGivesEmpty() {
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>1,1,2,10,1</body></html>"));
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body></body></html>"));
		assertSame(TrackMetadata.empty(), TrackMetadata.parse(""));
	}

	@Test
	public void malformedNumbersGiveEmpty() {
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>1,one,2,10,1,32,Song</body></html>"));
		// An empty sixth field fails like a word: "" is not a number.
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>1,1,2,10,1,,Song</body></html>"));
	}

	@Test
	public void aPageWithoutBodyGivesEmpty() {
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("1,1,2,10,1,32,Song"));
		// An opening tag without a closing one counts as no body.
		assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>1,1,2,10,1,32,Song"));
	}
}
