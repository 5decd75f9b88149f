/*
 * Checks the rules the screens rest on against DealServer, reusing JobsTest's helpers: a page
 * total that rounds up at five a page, the time-left text, city labels, and where row text is cut
 * in landscape.
 */
package com.velnovex.cn360;

import static com.velnovex.cn360.JobsTest.LONG_TEXT;
import static com.velnovex.cn360.JobsTest.click;
import static com.velnovex.cn360.JobsTest.info;
import static com.velnovex.cn360.JobsTest.items;
import static com.velnovex.cn360.JobsTest.list;
import static com.velnovex.cn360.JobsTest.rows;
import static com.velnovex.cn360.JobsTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DealServer;

/** The rules the jobs rest on: page totals, time left, city labels, the text cut. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void startServer() throws Exception {
		DealServer.start();
	}

	@Test
	public void pageTotalRoundsUpAtFiveAPage() {
		// For ftype 1, 12 杭州 and 3 全国 deals make 15, and 15 over five gives 3 pages; a query
		// matching nothing gives a total of 0, shown as 1/0.
		assertEquals("1/3", text(list(1, null, "杭州"), R.id.pageNum));
		assertEquals("1/2", text(list(0, "甲团网", ""), R.id.pageNum));
		assertEquals("1/1", text(list(0, "丙团网", ""), R.id.pageNum));
		assertEquals("1/0", text(list(0, "没有这种团购", ""), R.id.pageNum));
	}

	@Test
	public void timeLeftLeavesOutZeroPartsAndTellsWhenEnded() {
		ItemList l = list(1, null, "杭州");
		ItemInfo i = info(JobsTest.DEAL_2);
		// Truncated to a whole second; the end set 1 day, 1 minute and 30 seconds ahead must print
		// with no hours part. The seconds are matched loosely, since time passes before
		// getDelayDate runs.
		long second = System.currentTimeMillis() / 1000 * 1000;
		String fend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(second + (24 * 60 * 60 + 60 + 30) * 1000L));
		assertTrue(l.getDelayDate(fend).matches("剩余1天1分\\d+秒"));
		assertTrue(i.getDelayDate(fend).matches("1天1分\\d+秒"));
		String past = "2020-06-30 20:00:00";
		assertEquals("本次团购已经于 " + past + " 结束", l.getDelayDate(past));
		assertEquals("本次团购已经于 " + past + " 结束", i.getDelayDate(past));
		// An empty end gives an empty text on both screens.
		assertEquals("", l.getDelayDate(""));
		assertEquals("", i.getDelayDate(""));
	}

	@Test
	public void cityLabelsWithoutNationwideAddNothing() {
		ItemList l = list(2, null, "");
		click(l, R.id.citycheckBtn);
		assertEquals(asList("上海(1)", "北京(1)"), items());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeCutsTextAtSixty() {
		assertEquals(LONG_TEXT.substring(0, 60) + "...", rows(list(1, null, "杭州")).get(0));
	}
}
