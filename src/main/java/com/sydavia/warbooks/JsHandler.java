/*
 * Forwards calls made by the page's JavaScript, and WebService results, to its Listener, and turns
 * a nested JSON page tree into entries of a toolbar submenu. Each entry added gets the next id and
 * its page object is appended to jsonObjects, so an item's id is its index there as long as the
 * list and the submenu are cleared together before a rebuild.
 */
package com.sydavia.warbooks;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge exposed to the page's JavaScript; also builds the menu from the sites json.
 */
public class JsHandler implements WebService.Listener {
	private static final String TAG = "JsHandler";
	
	private Listener mListener;
	public List<JSONObject> jsonObjects;
	
	public JsHandler(Listener listener) {
		jsonObjects = new ArrayList<JSONObject>();
		
		mListener = listener;
	}

	@JavascriptInterface
	public void onHtmlProcessed() {
		mListener.onHtmlProcessed();
	}
	
	@JavascriptInterface
	public void onMenuRetrieved(String json) {
		mListener.onMenuRetrieved(json);
	}
	
	@JavascriptInterface
	public void getMenuViaApi() {
		mListener.getMenuViaApi();
	}
	
	/**
	 * Walks the tree depth first and returns the next free id; children are visited even under a
	 * hidden page, so [A, B(hidden, subPages [C])] gives A id 0 and C id 1.
	 */
	public int parseJson(MenuItem item, JSONArray jsonMainNode, int index) {
		try {
			for (int i = 0; i < jsonMainNode.length(); i++) {
				JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
				
				if (!Config.hiddenMenus.contains(jsonChildNode.getString("url")) &&
						!jsonChildNode.getBoolean("hide")) {
					item.getSubMenu().add(0, index, index, jsonChildNode.getString("title"));
					jsonObjects.add(jsonChildNode);
					index++;
				}
				if (jsonChildNode.optJSONArray("subPages") != null)
					index = parseJson(item, jsonChildNode.optJSONArray("subPages"), index);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return index;
	}

	@Override
	public void onData(String result, WebService.RequestCode requestCode) {
		mListener.onMenuRetrieved(result);
	}
	
	public interface Listener {
		public void onMenuRetrieved(String json);
		
		public void onHtmlProcessed();
		
		public void getMenuViaApi();
	}
}
