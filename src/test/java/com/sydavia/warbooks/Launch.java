package com.sydavia.warbooks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (mvn -q test -Dtest=Launch): Robolectric, its host, starts MainActivity.
 * Its WebView runs no page, so this does the part of a page without a menu, asking the menu API
 * through the bridge, then prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws InterruptedException {
		// setup() runs create, start and resume, so onCreate has already loaded Config.url.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MMAWebView webView = (MMAWebView) activity.findViewById(R.id.webView);
		((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).getMenuViaApi();
		// This polls at most 100 times at 100 ms, about 10 s. Each pass idles the main looper so
		// the answer posted to the UI thread arrives. It gives up without failing.
		for (int i = 0; i < 100 && !webView.isMenuLoaded; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		
		MenuItem button = ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu()
				.findItem(R.id.action_main_menu);
		Menu pages = button.getSubMenu();
		System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("Menu button: " + button.getTitle() + " (" + pages.size() + " entries)");
		for (int i = 0; i < pages.size(); i++)
			System.out.println("  " + pages.getItem(i).getTitle());
		System.out.println("Loading indicator: " + (activity.findViewById(R.id.loading)
				.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
