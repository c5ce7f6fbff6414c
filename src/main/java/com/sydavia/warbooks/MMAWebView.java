/*
 * Shows the site in a WebView, runs Config.script on loaded pages to strip the site's own menu,
 * and builds the toolbar's main submenu from a JSON page list. That list comes from the "menu"
 * preference at setup, from the page through script_getMenu and JsHandler, or from the web API
 * through getMenuViaApi and onData; every route ends in onMenuRetrieved, which rebuilds the
 * submenu on the UI thread and caches the JSON. invalidate reruns the script until onHtmlProcessed
 * sets mIsMenuHidden, and navigation clears it. The view also holds audio focus and needs its
 * context to be a MainActivity.
 */
package com.sydavia.warbooks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MMAWebView extends WebView implements JsHandler.Listener, WebService.Listener,
		AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "MMAWebView";
	
	private JsHandler mJsHandler;
	/**
	 * True after audio focus is lost for good, false again once focus returns; onPause then posts
	 * the playback notification.
	 */
	private boolean isPlayingAudio;
	/**
	 * Written on the JavaScript bridge thread by onHtmlProcessed and read on the UI thread.
	 */
	private volatile boolean mIsMenuHidden;
	/**
	 * Armed when any resource URL contains youtube.com; the next onPause consumes it.
	 */
	private volatile boolean mShouldPause;
	public volatile boolean isMenuLoaded;
	/**
	 * When set, the next successful menu build shows a toast and clears it.
	 */
	public volatile boolean impatientUser;
	public boolean hasMenuCache;

	public MMAWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWebView();
	}
	
	public MMAWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWebView();
	}
	
	public MMAWebView(Context context) {
		super(context);
		setupWebView();
	}
	
	@Override
    public void onPause() {
		// The WebView is paused only after a YouTube resource loaded; otherwise it keeps running,
		// and a notification is shown if audio focus was lost.
		if (mShouldPause)
			super.onPause();
		else if (isPlayingAudio) showNotification();
		mShouldPause = false;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		NotificationManager nManager = (NotificationManager) getContext().
				getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(0);
	}
	
	@Override
	public void invalidate() {
		// invalidate runs on every redraw, so the script is injected again each time while content
		// has height and mIsMenuHidden is still false.
		if (Config.script != null && !Config.script.isEmpty()
				&& !mIsMenuHidden && getContentHeight() > 0)
			loadUrl(Config.script);
		
		super.invalidate();
	}
	
	@Override
	public void loadUrl(String url) {
		super.loadUrl(!url.contains("javascript") && !url.contains("http") ? "http://www."+url : url);
	}

	/**
	 * Loads a new url, showing the loading indicator.
	 */
	public void loadUrl(String url, boolean isDirty) {
		Log.d(TAG, "Loading " + url);
		stopLoading();
		
		// A dirty page gets the cleanup script again through invalidate; a clean one is treated as
		// already stripped.
		mIsMenuHidden = !isDirty;
		
		((MainActivity)getContext()).showLoading();
		loadUrl("javascript:window.cleansed=false;");
		loadUrl(url);
	}
	
	@Override
	public void goBack() {
		// Cleared so invalidate injects the script again on the previous page.
		mIsMenuHidden = false;
		
		((MainActivity)getContext()).showLoading();
		loadUrl("javascript:window.cleansed=false;");
		super.goBack();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		mJsHandler = new JsHandler(this);
		// Page scripts reach onHtmlProcessed, onMenuRetrieved and getMenuViaApi through the global
		// name "JsHandler".
		addJavascriptInterface(mJsHandler, "JsHandler");
	    
	    setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onLoadResource(WebView view, String url) {
	    		super.onLoadResource(view, url);
	    		
	    		if (url.contains("youtube.com"))
	    			mShouldPause = true;
	    	}
	    	
	    	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		try {
					// http and https links stay in this view and reset the menu flag; other
					// schemes go to whatever activity handles them.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						mIsMenuHidden = false;
						view.loadUrl(url);
					} else {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					// No handler for the scheme: search the market for one
					int pos = url.indexOf(':');
					if (pos != -1) {
						String scheme = url.substring(0, pos);
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + scheme));
						try {
							getContext().startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							Log.e(TAG, ex.getMessage());
						}
					}
				}
				// Always true, so WebView's default handling never runs; http loads happen only
				// through view.loadUrl above.
				return true;
			}
	    	
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		setVisibility(View.VISIBLE);
	    		getRootView().findViewById(R.id.error_webpage).setVisibility(View.GONE);
	    		super.onPageStarted(view, url, favicon);
	    	}
	    	
	    	@SuppressWarnings("deprecation")
			@Override
	    	public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				((MainActivity)getContext()).hideLoading();
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    	}
	    	
	    	@TargetApi(Build.VERSION_CODES.M)
	    	@Override
	    	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    		((MainActivity)getContext()).hideLoading();
	    		super.onReceivedError(view, request, error);
	    	}
	    	
	    	@Override
			public void onPageFinished(WebView view, String url) {
	    		((MainActivity)getContext()).hideLoading();
	    		setVisibility(View.VISIBLE);
	    		super.onPageFinished(view, url);
	    	}
	    });
	    
	    requestFocusFromTouch();
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
	    try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String jsonStr = prefs.getString("menu", "");
			// A cached menu is built at once, before any page or API reply arrives.
			if (!jsonStr.isEmpty()) {
				hasMenuCache = true;
				onMenuRetrieved(jsonStr);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	    
	    setupAudioManager();
	}
	
	private void setupAudioManager() {
		AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		// Requests lasting music-stream focus once, at construction, with this view as the
		// listener.
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
		    AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		NotificationManager nManager = (NotificationManager) getContext().
				getSystemService(Context.NOTIFICATION_SERVICE);
		switch (focusChange) {
		// Regaining focus removes the notification and clears the audio flag; transient losses
		// change nothing.
		case AudioManager.AUDIOFOCUS_GAIN:
			nManager.cancel(0);
			isPlayingAudio = false;
	        break;
		
		case AudioManager.AUDIOFOCUS_LOSS:
			// Another player took focus for an unbounded amount of time
			isPlayingAudio = true;
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			break;
		}
	}

	private void showNotification() {
		NotificationManager notificationManager = (NotificationManager) getContext().
				getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
			new Intent(getContext(), MainActivity.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(getContext())
		        .setSmallIcon(android.R.drawable.ic_media_play)
		        .setContentTitle("Playing audio...")
		        .setContentText("Touch to get back to the app")
		        .setContentIntent(contentIntent).setOngoing(true);
		// Ongoing notification with id 0 that opens MainActivity; onResume and regained focus
		// cancel it by the same id.
		notificationManager.notify(0, builder.build());
	}
	
	@Override
	public void getMenuViaApi() {
		// Sends Config.appId to the menu endpoint from resources; the reply arrives in this view's
		// onData, not in JsHandler.
		WebService task = new WebService(getContext(), getResources().getString(R.string.sydavia_json_get_menu), this,
				WebService.HttpMethod.JSON, WebService.RequestCode.None);
		task.execute(new NameValuePair[]{new BasicNameValuePair("applicationId", Config.appId)});
	}

	@Override
	public void onHtmlProcessed() {
		Log.v(TAG, "Html menu hidden.");
		// Set at once on the bridge thread so invalidate stops injecting; the view and toolbar
		// work is posted to the UI thread.
		mIsMenuHidden = true;
		post(new Runnable() {

			@Override
			public void run() {
				getMenu();
				setVisibility(View.VISIBLE);
				((MainActivity)getContext()).hideLoading();
			}
			
		});
	}

	@Override
	public void onMenuRetrieved(final String json) {
		// Posted because JsHandler calls arrive off the UI thread, and the toolbar menu has to be
		// changed on it.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.v(TAG, "Sites json retrieved...");
					
					// Set before parsing, so even JSON that fails to parse stops getMenu from
					// running the menu script again.
					isMenuLoaded = true;
					JSONArray jsonMainNode = new JSONArray(json);
					
					ActionMenuView tbar = (ActionMenuView) getRootView().findViewById(R.id.actionMenuView);
					MenuItem item = tbar.getMenu().findItem(R.id.action_main_menu);
					// The submenu and its pages are rebuilt from scratch, so item ids match the pages.
					item.getSubMenu().clear();
					mJsHandler.jsonObjects.clear();
					mJsHandler.parseJson(item, jsonMainNode, 0);
					
					Log.v(TAG, "Sites total: " + item.getSubMenu().size());

					if (impatientUser) {
						Toast toast = Toast.makeText(getContext(), getResources()
								.getString(R.string.info_menu_loaded),
								Toast.LENGTH_SHORT);
						toast.show();
						impatientUser = false;
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
					// The built menu is cached for the next start; marked even when it came from the cache.
					prefs.edit().putString("menu", json).putBoolean("first_time", false).commit();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	/**
	 * Runs the script that reads the menu json from the page
	 */
	public void getMenu() {
		setVisibility(View.VISIBLE);
		// Skips the script once a menu has been built, including one built from the cache.
		if (!isMenuLoaded)
			loadUrl(getResources().getString(R.string.script_getMenu));
	}
	
	public int getPageCount() {
		return mJsHandler.jsonObjects.size();
	}
	
	public JSONObject getPageJson(int id) {
		// id is a submenu item id from parseJson, which equals the page's index here; ids outside
		// the list throw.
		return mJsHandler.jsonObjects.get(id);
	}

	@Override
	public void onData(String result, WebService.RequestCode requestCode) {
		// Results from getMenuViaApi take the same path as menus read from the page.
		onMenuRetrieved(result);
	}
}
