/*
 * Holds one carousel slide; fromJson never leaves a field null, so callers can test getImage() or
 * getUrl() for emptiness directly.
 */
package com.teltelix.cardv.entity;

import org.json.JSONObject;

/**
 * One slide of the home-screen carousel from the web server's advert data: the image address
 * and the link opened when the slide is tapped.
 */
public class Images {
	private String image;
	private String url;

	public Images(String image, String url) {
		this.image = image;
		this.url = url;
	}

	/** Reads {"image": "...", "url": "..."}; missing fields become "". */
	public static Images fromJson(JSONObject json) {
		return new Images(json.optString("image", ""), json.optString("url", ""));
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}
}
