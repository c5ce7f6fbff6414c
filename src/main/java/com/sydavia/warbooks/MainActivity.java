/*
 * Hosts the app's web view under a bar with one action menu. onCreate reads Config before
 * inflating the layout, installs the chrome client, sends the bar's clicks through
 * onOptionsItemSelected and loads the configured URL. Menu item ids other than the main button are
 * indexes into the web view's page list. Pause, resume and back are passed on to the web view.
 */
package com.sydavia.warbooks;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity {
	
	private MMAWebView mWebView;
	private View mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(this);
		setContentView(R.layout.activity_main);
		
		mLoading = findViewById(R.id.loading);
		mWebView = (MMAWebView) findViewById(R.id.webView);
		mWebView.setWebChromeClient(new MMAWebChromeClient());
		
		ActionMenuView menuView = (ActionMenuView) findViewById(R.id.actionMenuView);
		getMenuInflater().inflate(R.menu.main, menuView.getMenu());
		// The bar is not the activity's options menu, so its clicks are routed here by hand.
		menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		
		mWebView.loadUrl(Config.url, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Until the menu arrives, the main button only records that the user asked for it.
		if (id == R.id.action_main_menu) {
			if (!mWebView.isMenuLoaded)
				mWebView.impatientUser = true;
		}
		else if (id < mWebView.getPageCount())
			mWebView.loadUrl(mWebView.getPageJson(id).optString("url"), true);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the web view's history first and leaves the activity only when none is left.
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}
	
	public void showLoading() {
		mLoading.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading() {
		mLoading.setVisibility(View.GONE);
	}
}
