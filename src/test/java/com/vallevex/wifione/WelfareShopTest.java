/*
 * Follows the welfare shop from the Me tab: the login prompt when logged out, paging of the goods
 * list, sold-out rows, a grab from a goods page that charges points, a grab the balance cannot
 * cover, and the exchange history whose card text can be copied. rows() leaves out footer views,
 * so counts are of goods only; row() lays the list out before reading a child.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevex.wifione.utils.WifiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** The welfare shop's goods pages, a grab from a goods page, the exchange history with copy. */
@RunWith(RobolectricTestRunner.class)
public class WelfareShopTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int rows(ListView list) {
		// Footer views are subtracted, so a list of 10 goods plus its load-more footer reads 10.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** The row at position i, laid out as the user scrolls to it. */
	private static View row(ListView list, int i) {
		shadowOf(list).populateItems();
		// getChildAt takes an index among the laid-out children, so the adapter position is offset
		// by the first visible one.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String latestDialogText() {
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void goodsPagesGrabAndExchangeHistory() {
		StandInServer server = AppHost.device();
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup().get();
		main.findViewById(R.id.exchange_rl).performClick(); // logged out: asked to log in
		assertTrue(latestDialogText().contains(main.getString(R.string.please_input_pas)));

		server.account("qq-openid-3").points = 300;
		WifiUtils.setLoginOpenid("qq-openid-3");
		main.findViewById(R.id.exchange_rl).performClick();
		WelfareCommuneActivity shop = (WelfareCommuneActivity) AppHost.follow();
		ListView goods = (ListView) shop.findViewById(R.id.lv_exchange_list);
		// The first page holds 10 rows and the second brings the total to 12, which is every item
		// the server holds.
		AppHost.waitFor(() -> rows(goods) == 10);
		assertEquals("300", text(shop.getWindow().getDecorView(), R.id.my_time_bean_num));
		assertEquals("1.000", text(shop.getWindow().getDecorView(), R.id.my_visible_kb));
		shop.onFooterRefresh(); // pulled up: the second page
		AppHost.waitFor(() -> rows(goods) == 12);
		assertEquals("20", server.calls("get.ExchangePlatformGoods").get(1).optString("maxNum")); // two pages' rows
		shop.onFooterRefresh(); // past the last page
		// Position 12 lies past the 12 goods, so the adapter returns the footer, which shows its
		// end text once the third load finds nothing.
		View end = goods.getAdapter().getView(12, null, goods);
		AppHost.waitFor(() -> end.getVisibility() == View.VISIBLE);
		assertEquals("没有更多加载项\n", AppHost.texts(end));

		assertEquals(server.goods.get(0).name, text(row(goods, 0), R.id.user_info));
		row(goods, 3).performClick(); // goods 4 is sold out
		assertEquals(shop.getString(R.string.no_look_info), ShadowToast.getTextOfLatestToast());
		View recycled = goods.getAdapter().getView(0, null, goods); // a row in stock, reused for the sold-out one
		goods.getAdapter().getView(3, recycled, goods);
		// Binding the sold-out row into a view first bound to an in-stock row must clear the start
		// time, so a reused view shows no leftover value.
		assertEquals("", text(recycled, R.id.start_time));

		row(goods, 0).performClick();
		PushMessageActivity page = (PushMessageActivity) AppHost.follow();
		// Called on the test thread; the 100 points of goods 1 bring the balance from 300 down to
		// 200.
		page.robGoods(); // the page's grab button
		AppHost.waitFor(() -> "抢购成功，卡密已放入兑换记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(200, server.accounts.get("qq-openid-3").points);

		row(goods, 2).performClick(); // 300 points needed, 200 left
		((PushMessageActivity) AppHost.follow()).robGoods();
		// The dialog names the shortfall: 300 needed minus 200 held leaves 100.
		AppHost.waitFor(() -> latestDialogText().contains("开心果不足，还差100开心果"));

		shop.findViewById(R.id.to_exchange_history).performClick();
		Activity history = AppHost.follow();
		ListView list = (ListView) history.findViewById(R.id.history);
		// Only the successful grab is logged, so the history holds a single row.
		AppHost.waitFor(() -> rows(list) == 1);
		String card = server.accounts.get("qq-openid-3").exchangeLog.get(0).optString("content");
		TextView content = (TextView) row(list, 0).findViewById(R.id.content);
		assertEquals(card, content.getText().toString());
		assertEquals(server.goods.get(0).name, text(row(list, 0), R.id.des));
		content.performLongClick();
		// Item 0 of the long-press menu copies the content text to the clipboard and confirms it
		// with a toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(card, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("内容已复制", ShadowToast.getTextOfLatestToast());
	}
}
