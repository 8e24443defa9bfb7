/*
 * Holds the four string fields of one promoted-app JSON object, filled once in the constructor and
 * read through getters.
 */
package com.example.entity;

import org.json.JSONObject;

/**
 * One promoted app.
 */
public class Data {
	private String packageName;
	private String iconUrl;
	private String googleUrl;
	private String absUrl;

	/**
	 * optString gives an empty string instead of throwing when a key is missing.
	 */
	public Data(JSONObject json) {
		packageName = json.optString("packageName");
		iconUrl = json.optString("iconUrl");
		googleUrl = json.optString("googleUrl");
		absUrl = json.optString("absUrl");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getGoogleUrl() {
		return googleUrl;
	}

	public String getAbsUrl() {
		return absUrl;
	}
}
