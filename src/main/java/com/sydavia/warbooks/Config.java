/*
 * Holds the app's configuration in static fields read by other classes. init passes parseConfig
 * the JSON saved under the "config" preference, or the bundled config.json asset when none is
 * saved, then loads the page script through parseScript or from string resources. parseConfig and
 * parseScript save their input to preferences only after every key was read, so later starts reuse
 * the last JSON that parsed. guids is created only in init, so parseConfig relies on init having
 * run first.
 */
package com.sydavia.warbooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
	private static final String TAG = "Config";
	
	public static String appId;
	public static String date;
	public static String address;
	public static String phone;
	public static String email;
	public static String lat;
	public static String lon;
	public static String url;
	/**
	 * URLs of menu items whose "hide" flag is true; JsHandler.parseJson leaves these out of the
	 * menu.
	 */
	public static List<String> hiddenMenus;
	public static String script;
	public static String script_version;
	public static String gcm_token;
	/**
	 * Maps the flurry_code_call, flurry_code_email and flurry_code_direction strings to the
	 * UniqueIdentifier of their module; call and email share the contactus id.
	 */
	public static HashMap<String, String> guids;
	/**
	 * Category strings of the targetedalerts module; stays null when no such module is parsed.
	 */
	public static ArrayList<String> targets;
	
	public static void init(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			guids = new HashMap<String, String>();
			String jsonStr;
			// The first run reads the asset; after a successful parse the saved "config" copy is
			// used instead.
			if (!prefs.contains("config")) {
				StringBuilder buf = new StringBuilder();
				InputStream json = context.getAssets().open("config.json");
				BufferedReader in =
						new BufferedReader(new InputStreamReader(json, "UTF-8"));
				String str;
				// readLine drops line breaks, so the lines are joined with no separator.
				while ((str=in.readLine()) != null) {
				    buf.append(str);
				}
				in.close();
				jsonStr = buf.toString();
			}
			else
				jsonStr = prefs.getString("config", "");
			parseConfig(jsonStr, context);
			
			String scriptJson = prefs.getString("script", "");
			// An empty or missing "script" preference falls back to the script and version bundled
			// as string resources.
			if (scriptJson.isEmpty()) {
				script = context.getString(R.string.script_processHtml);
				script_version = context.getString(R.string.script_version);
			}
			else
				parseScript(scriptJson, context);
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
	}
	
	public static void parseConfig(String jsonStr, Context context) {
		try {
			// Any missing key or wrong type throws and is logged, which stops parsing, keeps the
			// fields set so far, and skips the save.
			JSONObject json = new JSONObject(jsonStr);
			appId = json.getString("ApplicationId");
			JSONObject mainConf = json.getJSONObject("Configuration");
			date = mainConf.getString("ModifiedOn");
			
			JSONObject shared = mainConf.getJSONObject("SharedData");
			url = shared.getString("WebsiteUrl");
			
			JSONArray modules = mainConf.getJSONArray("Modules");
			for (int i = 0; i < modules.length(); i++) {
				JSONObject module = modules.getJSONObject(i).getJSONObject("Module");
				String name = module.getString("ModuleName");
				String uid = modules.getJSONObject(i).getString("UniqueIdentifier");

				switch (name) {
				case "contactus":
					JSONObject contact = modules.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0)
							.getJSONArray("Places")
							.getJSONObject(0);
					address = contact.getString("Address");
					email = contact.getString("Email");
					phone = contact.getString("Phone");
					guids.put(context.getString(R.string.flurry_code_call), uid);
					guids.put(context.getString(R.string.flurry_code_email), uid);
					break;

				case "directions":
					JSONObject location = modules.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0);
					lat = location.getString("Latitude");
					lon = location.getString("Longitude");
					guids.put(context.getString(R.string.flurry_code_direction), uid);
					break;

				case "targetedalerts":
					targets = new ArrayList<String>();
					JSONArray cats = modules.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0).getJSONArray("Categories");
					for (int j=0; j<cats.length(); j++) {
						targets.add(cats.getString(j));
					}
					break;

				default:
					break;
				}
			}
			
			// Every menu item needs a boolean "hide"; an item without it ends parsing before the
			// save.
			hiddenMenus = new ArrayList<String>();
			JSONArray menuItems = mainConf.getJSONObject("Menu").getJSONArray("MenuItems");
			for (int i=0; i<menuItems.length(); i++) {
				JSONObject obj = menuItems.getJSONObject(i);
				
				boolean hide = obj.getBoolean("hide");
				if (hide)
					hiddenMenus.add(obj.getString("url"));
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putString("config", jsonStr).commit();
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
	}
	
	public static void parseScript(String jsonStr, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			JSONObject json = new JSONObject(jsonStr);
			script_version = json.getString("version");
			script = json.getString("script");
			prefs.edit().putString("script", jsonStr).commit();
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			// On bad JSON the stored entries are dropped and the bundled script is used, so the
			// next init also falls back to resources.
			prefs.edit().remove("script_version").remove("script").commit();
			
			script = context.getString(R.string.script_processHtml);
			script_version = context.getString(R.string.script_version);
		}
	}
}
