/*
 * Holds one ad read from a JSON object, plus a test flag that only setTest changes.
 */
package com.torvetec.ad.dm.model;

import org.json.JSONObject;

/**
 * 广告服务器 "ads" 数组中的一条广告
 */
public final class AdItem {
	private String title = null;
	private String content = null;
	private String url = null;
	private String packageName = null;
	private boolean test = false;

	public AdItem(JSONObject json) {
		// optString returns "" for a missing key, so each text getter returns a non-null string
		// after construction.
		title = json.optString("title");
		content = json.optString("content");
		url = json.optString("url");
		packageName = json.optString("packagename");
	}

	public final String getTitle() {
		return title;
	}

	public final String getContent() {
		return content;
	}

	public final String getUrl() {
		return url;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final boolean isTest() {
		return test;
	}

	public final void setTest(boolean _test) {
		this.test = _test;
	}
}
