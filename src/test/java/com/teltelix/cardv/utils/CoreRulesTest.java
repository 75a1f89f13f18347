/*
 * Pins two rules with no camera involved: how XmlParserModel reads a reply's Status, an empty
 * network-error answer and NetworkGet's Goon marker, and how YMComparator orders videos by their
 * time text.
 */
package com.teltelix.cardv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltelix.cardv.entity.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules every camera screen rests on: reading a reply, and ordering camera videos. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void xmlParserModelReadsReplyEmptyAndGoon() {
		// Status 0 is the one accepted result; resultString holds the same status text.
		XmlParserModel ok = new XmlParserModel("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<Function>\n<Cmd>2002</Cmd>\n<Status>0</Status>\n</Function>\n");
		assertTrue(ok.isResult());
		assertEquals("0", ok.getStatus());
		assertEquals("0", ok.resultString);
		assertFalse(ok.isRespGoon());

		XmlParserModel refused = new XmlParserModel("<Function><Cmd>2002</Cmd><Status>-1</Status></Function>");
		assertFalse(refused.isResult());
		assertEquals("-1", refused.getStatus());

		XmlParserModel empty = new XmlParserModel(""); // NetworkGet's answer on a network error
		assertFalse(empty.isResult());
		assertFalse(empty.isRespGoon());
		assertEquals("", empty.getStatus());
		assertEquals("", empty.resultString);

		// Goon is neither a result nor a status, so callers must test isRespGoon on its own.
		XmlParserModel goon = new XmlParserModel(NetworkGet.RESP_GOON);
		assertTrue(goon.isRespGoon());
		assertFalse(goon.isResult());
		assertEquals("Goon", goon.resultString);
		assertEquals("", goon.getStatus());
	}

	@Test
	public void ymComparatorOrdersOldestFirst() {
		// The input mixes a year change, a month change and two times one second apart on the same
		// day, so the sort must compare down to the second.
		String[] times = { "2026/12/15 09:30:00", "2026/01/02 23:59:59", "2026/12/15 09:29:59", "2025/12/31 00:00:00" };
		List<Video> videos = new ArrayList<Video>();
		for (String t : times) {
			Video v = new Video();
			v.setTime(t);
			videos.add(v);
		}
		Collections.sort(videos, new YMComparator());
		String[] sorted = { "2025/12/31 00:00:00", "2026/01/02 23:59:59", "2026/12/15 09:29:59", "2026/12/15 09:30:00" };
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(sorted[i], videos.get(i).getTime());
		}
	}
}
