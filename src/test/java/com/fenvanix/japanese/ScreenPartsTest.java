/*
 * Unit checks of helpers the station screens share: parsing a Shoutcast status page, asking a
 * stream's server for its stats when nothing answers, formatting play positions, and reading the
 * year from a tag.
 */
package com.fenvanix.japanese;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Rules of the parts the station screens share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest
{
	@Test
	public void theShoutcastStatusLineIsParsedAndAnythingElseIsEmpty()
	{
		// The first six comma-separated numbers in the body fill the counters in order. Everything
		// after the sixth comma is the description, commas included, with &amp; decoded.
		ShoutcastStats stats = ShoutcastStats.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,5,32,2,128,Artist - Song, Part 1 &amp; 2</body></html>");
		assertEquals(3, stats.currentListeners);
		assertEquals(1, stats.online);
		assertEquals(5, stats.peakListeners);
		assertEquals(32, stats.maxListeners);
		assertEquals(2, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Artist - Song, Part 1 & 2", stats.getDescription());

		assertEquals("", ShoutcastStats.parse("<html><body>0,0,0,32,0,64,</body></html>").getDescription());
		// A body without the number list gives the shared empty instance. So does one with a
		// non-number among the leading fields.
		assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body><h1>Not found</h1></body></html>"));
		assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>a,1,5,32,2,128,Song</body></html>"));
	}

	@Test
	public void aStreamWhoseServerDoesNotAnswerHasNoStats() throws Exception
	{
		int port;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so the task's request fails.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		assertSame(ShoutcastStats.empty(), new StreamInfoTask(null).doInBackground("http://localhost:" + port + "/live"));
	}

	@Test
	public void positionsAreShownAsMinutesOrHours()
	{
		assertEquals("0:00", TimeFormatter.format(-1));
		// 65999 ms is 65 whole seconds, since the part below a second is dropped, so it shows
		// 1:05. 3725000 ms is 1 h 2 min 5 s, which shows 1:02:05.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void theYearOfATagIsTheNumberItStartsWith()
	{
		TrackInfo tags = new TrackInfo();
		assertEquals(0, tags.getYearNumber());
		tags.year = "1999-05-01";
		assertEquals(1999, tags.getYearNumber());
		tags.year = "unknown";
		assertEquals(0, tags.getYearNumber());
	}
}
