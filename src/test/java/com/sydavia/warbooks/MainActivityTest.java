/*
 * Robolectric tests that start MainActivity and drive its web view's client, chrome client and
 * JavaScript bridge by hand. They check the menu, loading indicator, error view, links, audio
 * notification and Config. Each test calls start(), which runs setup() and drains the main looper
 * so work posted during creation settles. Bridge calls are followed by idle() for the same reason.
 * Tests that reach the network poll isMenuLoaded while idling, because the request finishes off
 * the main thread.
 */
package com.sydavia.warbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menuapi.MenuApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * "Drafts" has hide true, so it is left out but its visible subpage is listed. "Admin" is
	 * dropped because its URL is in Config.hiddenMenus. The submenu therefore reads Home, Draft
	 * one.
	 */
	private static final String MENU = "[{\"title\":\"Home\",\"url\":\"http://www.example.com/\",\"hide\":false},"
			+ "{\"title\":\"Drafts\",\"url\":\"http://www.example.com/drafts\",\"hide\":true,\"subPages\":["
			+ "{\"title\":\"Draft one\",\"url\":\"http://www.example.com/drafts/1\",\"hide\":false}]},"
			+ "{\"title\":\"Admin\",\"url\":\"http://www.example.com/admin\",\"hide\":false}]";

	/**
	 * Kept so a test can pause, resume or destroy the same activity it started.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MMAWebView webView;

	/** The page reports a height, so redraws inject the cleanup script as on a device. */
	@Implements(WebView.class)
	public static class ShadowTallWebView extends ShadowWebView {
		@Implementation
		protected int getContentHeight() {
			return 100;
		}
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (MMAWebView) activity.findViewById(R.id.webView);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JsHandler bridge() {
		// The object registered under "JsHandler"; tests call its methods directly, as page script
		// would.
		return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	private ActionMenuView menuView() {
		return (ActionMenuView) activity.findViewById(R.id.actionMenuView);
	}

	private Menu subMenu() {
		return menuView().getMenu().findItem(R.id.action_main_menu).getSubMenu();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < subMenu().size(); i++)
			titles.add(subMenu().getItem(i).getTitle().toString());
		return titles;
	}

	private String lastUrl() {
		// Counts javascript: URLs too, which is how tests see injected scripts.
		return shadowOf(webView).getLastLoadedUrl();
	}

	private boolean loading() {
		return activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startLoadsTheConfiguredSite() {
		start();
		assertEquals("warbooks-demo", Config.appId);
		assertEquals("http://www.example.com", lastUrl());
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof MMAWebChromeClient);
		// Before any page finishes, the indicator is shown and the submenu is empty.
		assertTrue(loading());
		assertEquals(0, subMenu().size());
		assertEquals(View.GONE, activity.findViewById(R.id.error_webpage).getVisibility());
	}

	@Test
	public void pageCallbacksDriveTheIndicatorAndErrorView() {
		start();
		client().onPageFinished(webView, "http://www.example.com");
		assertFalse(loading());
		// loadUrl with true shows the indicator again; a load error hides it.
		webView.loadUrl("http://www.example.com/a", true);
		assertTrue(loading());
		client().onReceivedError(webView, -2, "down", "http://www.example.com/a");
		assertFalse(loading());

		// Both views are forced into the error state first, so the test proves onPageStarted
		// restores them.
		activity.findViewById(R.id.error_webpage).setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		client().onPageStarted(webView, "http://www.example.com/a", null);
		assertEquals(View.GONE, activity.findViewById(R.id.error_webpage).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowTallWebView.class)
	public void redrawsInjectTheScriptUntilTheHtmlMenuIsHidden() {
		start();
		// With a content height reported, a redraw injects Config.script.
		webView.invalidate();
		assertEquals(Config.script, lastUrl());

		// Once the HTML is processed, the getMenu script is loaded instead and the indicator
		// hides. A later redraw no longer reinjects, so page b stays the last URL.
		bridge().onHtmlProcessed();
		idle();
		assertEquals(activity.getString(R.string.script_getMenu), lastUrl());
		assertFalse(loading());
		webView.loadUrl("http://www.example.com/b");
		webView.invalidate();
		assertEquals("http://www.example.com/b", lastUrl());
	}

	@Test
	public void pageMenuFillsTheSubmenuAndTellsAnImpatientUser() {
		start();
		// Tapping the button before the menu exists marks the user impatient, so the delivery ends
		// with the loaded toast.
		menuView().getMenu().performIdentifierAction(R.id.action_main_menu, 0);
		bridge().onMenuRetrieved(MENU);
		idle();
		assertEquals(Arrays.asList("Home", "Draft one"), titles());
		assertEquals(activity.getString(R.string.info_menu_loaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuComesFromTheApiWhenThePageHasNone() throws Exception {
		// Serves the data file's menus on the port; the finally block stops the server so the next
		// test can bind it.
		HttpServer server = MenuApi.start(MenuApi.PORT, MenuApi.DATA);
		try {
			start();
			bridge().getMenuViaApi();
			awaitMenu();
			assertEquals(Arrays.asList("Home", "Books", "New books", "Contact"), titles());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableMenuApiLeavesTheAppRunning() throws Exception {
		start();
		// No server is running, yet awaitMenu still passes: a failed request still ends with
		// isMenuLoaded set, the submenu empty and the activity alive.
		bridge().getMenuViaApi();
		awaitMenu();
		assertEquals(0, subMenu().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void retrievedMenuIsShownAtTheNextStart() {
		start();
		bridge().onMenuRetrieved(MENU);
		idle();
		// The first activity is destroyed, so the second start can only show the menu kept from
		// the earlier delivery.
		controller.pause().stop().destroy();

		start();
		assertEquals(Arrays.asList("Home", "Draft one"), titles());
		// With a stored menu, processing the HTML loads nothing further, so the configured site
		// stays the last URL.
		bridge().onHtmlProcessed();
		idle();
		assertEquals("http://www.example.com", lastUrl());
	}

	@Test
	public void tappingAPageLoadsIt() {
		start();
		bridge().onMenuRetrieved(MENU);
		idle();
		client().onPageFinished(webView, "http://www.example.com");
		// Item id 1 is page index 1, the hidden parent's subpage.
		subMenu().performIdentifierAction(1, 0);
		assertEquals("http://www.example.com/drafts/1", lastUrl());
		assertTrue(loading());

		// A menu delivered again, e.g. a live one after the cached one, replaces the pages too.
		bridge().onMenuRetrieved("[{\"title\":\"Contact\",\"url\":\"http://www.example.com/contact\",\"hide\":false}]");
		idle();
		// After the second delivery, id 0 maps to the new first page.
		subMenu().performIdentifierAction(0, 0);
		assertEquals("http://www.example.com/contact", lastUrl());
	}

	@Test
	public void backGoesThroughHistoryThenLeaves() {
		start();
		client().onPageFinished(webView, "http://www.example.com");
		// With history, back calls goBack once, resets the page's cleansed flag by script and
		// shows the indicator.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals("javascript:window.cleansed=false;", lastUrl());
		assertTrue(loading());

		shadowOf(webView).setCanGoBack(false);
		// With no history, back falls through to Activity and finishes it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksStayInTheViewOrGoToTheSystem() {
		start();
		// http and https links stay in the view and are reported as handled.
		assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.example.com/c"));
		assertEquals("https://www.example.com/c", lastUrl());

		client().shouldOverrideUrlLoading(webView, "mailto:info@example.com");
		// Any other scheme goes out as an ACTION_VIEW intent.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(Uri.parse("mailto:info@example.com"), sent.getData());

		// Nothing handles "foo:", so the market is searched for it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		// Only the market search can be resolved. With checkActivities on, starting an intent
		// nothing handles throws, so "foo:bar" fails and the market search is started instead.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		shadowOf(activity.getApplication()).checkActivities(true);
		client().shouldOverrideUrlLoading(webView, "foo:bar");
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void backgroundAudioPostsANotificationUnlessYoutubePauses() {
		start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The listener from the activity's last focus request, so the test can feed focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

		// Losing focus and then pausing posts an audio notification that reopens MainActivity;
		// resuming cancels it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		controller.pause();
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Playing audio...", shadowOf(posted).getContentTitle());
		assertEquals(MainActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.resume();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// After a video embed loads, a pause pauses the web view and posts nothing.
		client().onLoadResource(webView, "https://www.youtube.com/embed/x");
		controller.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		controller.resume();

		controller.pause();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Regaining focus cancels the notification without a resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void fullscreenVideoRequestIsIgnored() {
		start();
		View video = new View(activity);
		// The custom view is never attached and the web view stays visible.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, null);
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void configIsReadFromTheAssetThenFromTheStoredCopy() {
		start();
		// Values from the bundled config asset.
		assertEquals("2026-08-01", Config.date);
		assertEquals("1 Example Street|info@example.com|+1 555 0100|51.5|-0.12",
				Config.address + "|" + Config.email + "|" + Config.phone + "|" + Config.lat + "|" + Config.lon);
		assertEquals(Arrays.asList("news", "events"), Config.targets);
		assertEquals("contact-1", Config.guids.get(activity.getString(R.string.flurry_code_email)));
		assertEquals("directions-1", Config.guids.get(activity.getString(R.string.flurry_code_direction)));
		assertEquals(Arrays.asList("http://www.example.com/admin"), Config.hiddenMenus);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String stored = prefs.getString("config", null);
		// Parsing this config leaves the stored copy unchanged.
		Config.parseConfig("{\"ApplicationId\":\"other\"}", activity);
		assertEquals(stored, prefs.getString("config", null));

		// Once the stored copy is edited, init reads it rather than the asset.
		prefs.edit().putString("config", stored.replace("warbooks-demo", "stored-app")).commit();
		Config.init(activity);
		assertEquals("stored-app", Config.appId);
	}

	@Test
	public void scriptIsBundledStoredOrDropped() {
		start();
		String bundled = activity.getString(R.string.script_processHtml);
		assertEquals(bundled, Config.script);
		assertEquals(activity.getString(R.string.script_version), Config.script_version);

		// A script with a version is stored, and init picks it up.
		Config.parseScript("{\"version\":\"2\",\"script\":\"javascript:void(0)\"}", activity);
		Config.init(activity);
		assertEquals("javascript:void(0)", Config.script);
		assertEquals("2", Config.script_version);

		// An answer without a script drops the stored one, so the bundled script returns, also
		// after init.
		Config.parseScript("{\"version\":\"3\"}", activity);
		assertEquals(bundled, Config.script);
		Config.init(activity);
		assertEquals(bundled, Config.script);
	}

	private void awaitMenu() throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, idling so the delivery can run; the
		// assert fails if the menu never loads.
		for (int i = 0; i < 100 && !webView.isMenuLoaded; i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(webView.isMenuLoaded);
	}
}
