package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Date;

/**
 * The sync times are stored with encodeDate and read back with decodeDate, then compared with
 * the server's update times, so the round trip must keep milliseconds and read zone offsets.
 */
public class JSATimeUtilTest {

	@Test
	public void roundTripKeepsMillisecondsAndReadsOffsets() {
		Date date = new Date(1367360130123L);
		assertEquals(date, JSATimeUtil.decodeDate(JSATimeUtil.encodeDate(date), null));

		// 10:15:30.123 at +12:00 is 22:15:30.123 UTC the day before
		assertEquals(1367360130123L, JSATimeUtil.decodeDate("2013-05-01T10:15:30.123+12:00", null).getTime());
		assertEquals(1367403330000L, JSATimeUtil.decodeDate("2013-05-01T10:15:30Z", null).getTime());
	}

	@Test
	public void unreadableTextGivesTheDefault() {
		Date fallback = new Date(0L);
		assertSame(fallback, JSATimeUtil.decodeDate(null, fallback));
		assertSame(fallback, JSATimeUtil.decodeDate("yesterday", fallback));
		assertNull(JSATimeUtil.decodeDate("", null));
	}
}
