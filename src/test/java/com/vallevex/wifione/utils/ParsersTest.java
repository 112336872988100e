/*
 * Feeds the JSON parsers replies that report failure or lack keys, and checks for null or empty
 * results instead of exceptions. parseAds stops at the first ad without an image. parseDiscovery
 * gives null on a failed result and null entries when the list is missing. GoodsPage.parse gives
 * an empty page when there are no items and null when any item lacks its id.
 */
package com.vallevex.wifione.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallevex.wifione.model.GoodsPage;
import com.vallevex.wifione.model.NewsItem;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers on failure replies and replies with missing keys, as the screens that call them meet them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void responseParserOnMissingKeys() throws Exception {
		// banner: no clk or tracks, or a clk without type, leave tap and trackers empty; an ad without img ends the list
		List<NewsItem> ads = ResponseParser.parseAds(new JSONObject("{\"ads\":["
				+ "{\"adid\":\"a1\",\"cid\":\"c\",\"img\":\"i1\",\"type\":\"image\",\"ver\":\"1\"},"
				+ "{\"adid\":\"a2\",\"cid\":\"c\",\"img\":\"i2\",\"type\":\"image\",\"ver\":\"1\",\"clk\":{\"content\":\"x\",\"target\":\"t\"}},"
				+ "{\"adid\":\"a3\",\"cid\":\"c\",\"type\":\"image\",\"ver\":\"1\"},"
				+ "{\"adid\":\"a4\",\"cid\":\"c\",\"img\":\"i4\",\"type\":\"image\",\"ver\":\"1\"}]}"));
		// Only a1 and a2 are kept. a3 has no img, so the list ends there and a4 is dropped even
		// though it has an image.
		assertEquals(2, ads.size());
		assertEquals("i2", ads.get(1).imageUrl);
		assertNull(ads.get(0).click);
		assertNull(ads.get(0).tracks);
		// a2 has a clk but no type, so its click stays null.
		assertNull(ads.get(1).click);

		// discover: a failed result, or no list, gives nothing to show
		assertNull(ResponseParser.parseDiscovery(new JSONObject("{\"result\":1,\"description\":\"x\"}")));
		// result 0 with no list still gives an object, but its entries are null.
		assertNull(ResponseParser.parseDiscovery(new JSONObject("{\"result\":0}")).getEntries());
	}

	/**
	 * A page without items gives zero items, but one bad item makes the whole parse return null.
	 */
	@Test
	public void goodsPageOnMissingKeys() throws Exception {
		// no items: an empty page (the shop shows "no data")
		assertEquals(0, GoodsPage.parse(new JSONObject("{\"result\":200}")).items.size());
		// an item without its id spoils the whole page
		assertNull(GoodsPage.parse(new JSONObject("{\"result\":200,\"items\":[{\"id\":1},{\"goodsname\":\"x\"}]}")));
	}
}
