/*
 * Helpers for a promo screen: reading JSON and images from the app's assets, checking whether a
 * package is installed, turning a JSON array into Data objects, and exchanging requests with an ad
 * server over HTTP. Server addresses are not fixed in code. Each request looks up its URL under a
 * key in the settings asset, reading and parsing that asset again on every call, and uses
 * five-second connect and read timeouts. Text read from any stream is decoded as UTF-8, and the
 * stream is closed afterwards.
 */
package com.example.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

import com.example.entity.Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Util {
	/**
	 * Asset holding the JSON settings; open reads its jsonUrl and postUrl keys.
	 */
	private static final String SETTINGS = "ltpromt.txt";
	private Context context;

	public Util(Context context) {
		this.context = context;
	}

	/**
	 * Reads a JSON object from the assets; objects in it become Data.
	 */
	public Map<String, Object> readAssetsTxt(String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject json = new JSONObject(readText(context.getAssets().open(name)));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// Nested objects become Data, and every other value (string, number, array) is
				// stored as parsed; if the asset is missing or malformed, the error is logged and
				// the map stays empty.
				map.put(key, value instanceof JSONObject ? new Data((JSONObject) value) : value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public BitmapDrawable readAssetsDrawable(String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				// The drawable decodes the whole stream in its constructor, so the stream can be
				// closed once that returns.
				return new BitmapDrawable(context.getResources(), in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isHavePackage(String packageName) {
		return isPackageInstalled(context, packageName);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that isn't installed, and catching
	 * it gives the false answer.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Throws on malformed JSON or on any element that isn't an object, so it never returns a
	 * partial list.
	 */
	public List<Data> selectFromJson(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<Data> list = new ArrayList<Data>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new Data(array.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * The promoted-app list from the ad server.
	 */
	public String readJson() throws IOException {
		HttpURLConnection conn = open("jsonUrl");
		try {
			// The body is decoded as UTF-8 whatever charset the server states, and disconnect runs
			// even if reading throws.
			return readText(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Posts a click to the ad server.
	 */
	public void postServerData(Map<String, String> params, String encoding) {
		try {
			StringBuilder form = new StringBuilder();
			// Builds key=value pairs joined by '&', with each side URL-encoded in the given
			// charset; for example {group=2, pic_src=a b} gives group=2&pic_src=a+b, in the map's
			// iteration order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(entry.getValue(), encoding));
			}
			HttpURLConnection conn = open("postUrl");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + encoding);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(encoding));
			out.close();
			// Waits for the server's reply; neither its status nor its body is checked.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private HttpURLConnection open(String setting) throws IOException {
		// String.valueOf turns a missing key into the text "null", which new URL rejects with a
		// MalformedURLException, an IOException.
		String url = String.valueOf(readAssetsTxt(SETTINGS).get(setting));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn;
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the stream in 4096-byte chunks until read returns -1 at the end of the
			// stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
