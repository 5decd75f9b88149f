/*
 * Drives each job of the app under Robolectric as a user would: it builds activities with the
 * intents the app itself sends, clicks views, answers dialogs and reads texts back, while
 * DealServer answers the app's requests. follow turns the intent an activity just started into the
 * next activity, and rows reads a page through the list's own adapter. Every click or dialog pick
 * is followed by idle, so assertions see the work it queued. DealServer's static state is shared
 * by all tests, so updateOffer restores latestVersion, and tests that stop the server rely on the
 * next @Before to start it again.
 */
package com.velnovex.cn360;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DealServer;

/** One test for each job of the app, run against the stub server as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Category names in shown order; position 1 opens the list with ftype 2, as browseCategory
	 * checks.
	 */
	static final List<String> CATEGORIES = asList("餐饮美食", "休闲娱乐", "美容健身", "精品网购", "优惠券", "返利专区");
	/**
	 * Full text of the first 杭州 row for ftype 1; rows show its first 28 characters plus "..." in
	 * portrait and 60 in landscape.
	 */
	static final String LONG_TEXT = "西湖边湖景餐厅双人套餐，含招牌东坡肉、龙井虾仁、西湖醋鱼等八道经典杭帮菜，另送时令甜品两份，节假日通用，到店出示券码即可使用";
	static final List<String> PAGE_2 = asList("城西烘焙店六寸生日蛋糕", "运河边江南私房菜双人餐", "下沙烧烤店十人份畅吃", "萧山海鲜自助午餐", "全国连锁咖啡任意中杯两杯");
	/**
	 * A deal's itemurl: it opens that deal's detail directly and is the page goBtn must view.
	 */
	static final String DEAL_2 = "http://jia.example.com/deal?id=2";

	/**
	 * start returns at once while the server is still up from an earlier test, and starts it again
	 * after a test that called stop.
	 */
	@Before
	public void startServer() throws Exception {
		DealServer.start();
	}

	static main startMain() {
		return Robolectric.buildActivity(main.class).setup().get();
	}

	/**
	 * Hands the list the extras the app's own intents carry; setup runs create through resume, so
	 * rows and the page counter can be read as soon as this returns.
	 */
	static ItemList list(long ftype, String q, String city) {
		Bundle bundle = new Bundle();
		bundle.putLong("ftype", ftype);
		bundle.putString("q", q);
		bundle.putString("myCity", city);
		return Robolectric.buildActivity(ItemList.class, new Intent().putExtras(bundle)).setup().get();
	}

	static ItemInfo info(String itemurl) {
		Bundle bundle = new Bundle();
		bundle.putString("itemurl", itemurl);
		return Robolectric.buildActivity(ItemInfo.class, new Intent().putExtras(bundle)).setup().get();
	}

	/** Starts the activity that from asked for, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so a second call on the same activity looks
		// at a later one; the assertion fails the test when the app started another class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static ListView categories(main a) {
		// The category list is found by its place as the ViewFlipper's first child, not by an id.
		return (ListView) ((ViewFlipper) a.findViewById(R.id.menu)).getChildAt(0);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Clicks may post work to the main looper; idling runs it before the caller asserts.
		idle();
	}

	static void search(Activity a, String word) {
		((EditText) a.findViewById(R.id.searchtext)).setText(word);
		click(a, R.id.searchBtn);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row views of the list's current page, made by its own adapter. */
	static List<View> rowViews(ItemList l) {
		ListAdapter adapter = l.getListAdapter();
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++)
			views.add(adapter.getView(i, null, l.getListView()));
		return views;
	}

	static List<String> rows(ItemList l) {
		List<String> texts = new ArrayList<String>();
		for (View row : rowViews(l))
			texts.add(text(row, R.id.iteminfo));
		return texts;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	static List<String> items() {
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog()).getItems())
			items.add(item.toString());
		return items;
	}

	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static void menu(main a, int id) {
		RoboMenu menu = new RoboMenu(a);
		// Inflates main's own menu so the id can be found; the item is then selected directly,
		// with no menu shown.
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds: the picture arrives from a background
	 * thread, so sleeping gives it time, and idle delivers what that thread posted to the main
	 * thread.
	 */
	static void awaitImage(ImageView image) throws InterruptedException {
		for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertNotNull(image.getDrawable());
	}

	@Test
	public void start() {
		main a = startMain();
		// With latestVersion at its default, no update offer is expected on start.
		assertNull(dialog());
		assertNotNull(a.findViewById(R.id.searchtext));
		assertEquals("搜索", text(a, R.id.searchBtn));
		ListView categories = categories(a);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < categories.getCount(); i++)
			shown.add(categories.getItemAtPosition(i));
		assertEquals(CATEGORIES, shown);
	}

	@Test
	public void updateOffer() {
		// An empty latest version must raise no offer and "2.0" must; finally restores the default
		// so later tests start without a dialog.
		DealServer.latestVersion = "";
		try {
			startMain();
			assertNull(dialog());

			DealServer.latestVersion = "2.0";
			startMain();
			AlertDialog offer = dialog();
			assertEquals("更新提示", title(offer));
			assertEquals("发现新版本应用，立即更新？", shadowOf(offer).getMessage().toString());
			press(offer, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(offer.isShowing());

			// The offer appears while main starts, so a fresh main is needed; its positive button
			// opens updateApp, which must already have started the view intent and finished.
			main a = startMain();
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			updateApp update = follow(a, updateApp.class);
			Intent install = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("http://localhost:18360/app.apk", install.getDataString());
			assertTrue(update.isFinishing());
		} finally {
			DealServer.latestVersion = "1.0";
		}
	}

	@Test
	public void browseCategory() {
		main a = startMain();
		categories(a).performItemClick(null, 1, 1);
		ItemList l = follow(a, ItemList.class);
		assertEquals(2, l.getIntent().getExtras().getLong("ftype"));
		assertEquals(asList("外滩KTV欢唱三小时", "三里屯影城电影票两张"), rows(l));
		assertEquals("1/1", text(l, R.id.pageNum));
	}

	@Test
	public void dealRows() throws Exception {
		// First row of the 杭州 list; the image view's tag must hold the picture address before the
		// picture itself arrives.
		View row = rowViews(list(1, null, "杭州")).get(0);
		assertEquals("甲团网[杭州]", text(row, R.id.sname));
		assertEquals(LONG_TEXT.substring(0, 28) + "...", text(row, R.id.iteminfo));
		assertTrue(text(row, R.id.delaytime).matches("剩余\\d+天.*"));
		assertEquals("￥128", text(row, R.id.fprice));
		assertEquals("4.3折 已有356人购买", text(row, R.id.frebate));
		ImageView image = (ImageView) row.findViewById(R.id.itemimage);
		assertEquals("http://localhost:18360/img?id=1", image.getTag());
		awaitImage(image);
	}

	@Test
	public void searchFromMain() {
		main a = startMain();
		search(a, "");
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		search(a, "小笼包");
		ItemList l = follow(a, ItemList.class);
		assertEquals(asList("河坊街老字号小笼包四人餐"), rows(l));
		assertEquals("小笼包", text(l, R.id.searchtext));
	}

	@Test
	public void pageThrough() {
		ItemList l = list(1, null, "杭州");
		// Previous on page 1 stays at 1/3, and three nexts from page 1 stop at 3/3, so paging is
		// clamped at both ends.
		click(l, R.id.prePageBtn);
		assertEquals("1/3", text(l, R.id.pageNum));
		assertEquals(5, rows(l).size());
		click(l, R.id.nextPageBtn);
		click(l, R.id.nextPageBtn);
		click(l, R.id.nextPageBtn);
		assertEquals("3/3", text(l, R.id.pageNum));
		assertEquals(asList("全国通用披萨外卖九寸", "全国连锁快餐双人套餐"), rows(l));
		click(l, R.id.prePageBtn);
		assertEquals("2/3", text(l, R.id.pageNum));
		assertEquals(PAGE_2, rows(l));

		// With the server down, moving to page 3 still updates the counter, but the page is
		// expected to come back empty.
		DealServer.stop();
		click(l, R.id.nextPageBtn);
		assertEquals("3/3", text(l, R.id.pageNum));
		assertTrue(rows(l).isEmpty());
	}

	@Test
	public void searchInList() {
		ItemList l = list(1, null, "杭州");
		search(l, "");
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		// Searching from page 2 must restart at page 1: the new word gives a single page of four
		// rows.
		click(l, R.id.nextPageBtn);
		search(l, "双人");
		assertEquals("1/1", text(l, R.id.pageNum));
		assertEquals(4, rows(l).size());
	}

	@Test
	public void categoryInList() {
		ItemList l = list(0, null, "");
		click(l, R.id.classBtn);
		assertEquals("分类", title(dialog()));
		assertEquals(CATEGORIES, items());
		pick(2);
		assertEquals(asList("国贸健身中心月卡"), rows(l));
		assertEquals("1/1", text(l, R.id.pageNum));
	}

	@Test
	public void cityInList() {
		ItemList l = list(1, null, "");
		click(l, R.id.citycheckBtn);
		assertEquals("选择城市", title(dialog()));
		// Labels are city(count) in the order the server reports them; picking the second keeps
		// only the 全国 deals.
		assertEquals(asList("杭州(12)", "全国(3)"), items());
		pick(1);
		assertEquals(asList("全国连锁咖啡任意中杯两杯", "全国通用披萨外卖九寸", "全国连锁快餐双人套餐"), rows(l));
		assertEquals("1/1", text(l, R.id.pageNum));

		click(l, R.id.citycheckBtn);
		AlertDialog cities = dialog();
		press(cities, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cities.isShowing());

		DealServer.stop();
		click(l, R.id.citycheckBtn);
		// With the server down, the city dialog still opens, just with no entries.
		assertTrue(items().isEmpty());
	}

	@Test
	public void noResults() {
		ItemList l = list(0, "没有这种团购", "");
		assertEquals("没有您要的团购信息", ShadowToast.getTextOfLatestToast());
		// No results toasts and sends the user back to main.
		assertEquals(main.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dealDetail() throws Exception {
		ItemList l = list(1, null, "杭州");
		l.getListView().performItemClick(null, 1, 1);
		ItemInfo i = follow(l, ItemInfo.class);
		assertEquals("河坊街老字号小笼包四人餐", text(i, R.id.iteminfo));
		assertEquals("￥49", text(i, R.id.fprice));
		assertEquals("￥98", text(i, R.id.foriginal));
		assertEquals("5.0折", text(i, R.id.frebate));
		assertEquals("甲团网指数", text(i, R.id.siteIndexTitle));
		assertEquals("人气:90", text(i, R.id.siteIndex));
		assertEquals("1203人", text(i, R.id.forder));
		assertTrue(text(i, R.id.tuantime).matches("\\d+天.*"));
		assertNotNull(((ImageView) i.findViewById(R.id.itemimg)).getDrawable());

		ItemInfo noPicture = info("http://yi.example.com/deal?id=16");
		assertEquals("品牌蓝牙耳机包邮", text(noPicture, R.id.iteminfo));

		// An itemurl the server has no entry for toasts and closes the detail.
		ItemInfo gone = info("http://jia.example.com/deal?id=99");
		assertEquals("没有您要的团购信息", ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}

	@Test
	public void siteDeals() {
		ItemInfo i = info("http://bing.example.com/deal?id=7");
		// The site index title lists that site's deals by searching its name, and closes the
		// detail.
		click(i, R.id.siteIndexTitle);
		ItemList l = follow(i, ItemList.class);
		assertEquals("丙团网", text(l, R.id.searchtext));
		assertEquals(asList("运河边江南私房菜双人餐", "全国连锁快餐双人套餐", "网购返利满百返二十"), rows(l));
		assertTrue(i.isFinishing());
	}

	@Test
	public void openDealPageAndBack() {
		ItemInfo i = info(DEAL_2);
		click(i, R.id.goBtn);
		Intent page = shadowOf(i).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(DEAL_2, page.getDataString());
		// Viewing the deal page leaves the detail open; only backBtn finishes it.
		assertFalse(i.isFinishing());
		click(i, R.id.backBtn);
		assertTrue(i.isFinishing());
	}

	@Test
	public void defaultCity() {
		menu(startMain(), R.id.itemCity);
		assertEquals("设置默认城市", title(dialog()));
		assertEquals(asList("杭州", "全国", "上海", "北京"), items());
		// Item 3 is 北京; the choice outlives this activity, since a new main passes it as myCity
		// and the list is filtered by it.
		pick(3);
		assertEquals("默认城市：北京", ShadowToast.getTextOfLatestToast());

		main again = startMain();
		categories(again).performItemClick(null, 1, 1);
		ItemList l = follow(again, ItemList.class);
		assertEquals("北京", l.getIntent().getExtras().getString("myCity"));
		assertEquals(asList("三里屯影城电影票两张"), rows(l));
	}

	@Test
	public void about() {
		main a = startMain();
		menu(a, R.id.aboutus);
		AlertDialog about = dialog();
		assertTrue(title(about).startsWith("关于"));
		assertEquals(a.getString(R.string.str_about_wawagoo), shadowOf(about).getMessage().toString());
		press(about, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(about.isShowing());
	}

	@Test
	public void partnerPage() {
		main a = startMain();
		// The menu item with id backBtn is expected to view the partner page.
		menu(a, R.id.backBtn);
		Intent partner = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, partner.getAction());
		assertEquals("/partner.and.php", partner.getData().getPath());
	}

	@Test
	public void quit() {
		main a = startMain();
		// Back asks for confirmation: the negative button keeps main running and the positive one
		// finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = dialog();
		assertEquals(a.getString(R.string.str_system_info), title(confirm));
		assertEquals(a.getString(R.string.str_confirm_msg), shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
