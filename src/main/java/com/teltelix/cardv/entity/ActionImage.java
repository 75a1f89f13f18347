/*
 * Parses the web server's advert JSON into an ActionImage that wraps an Adv holding the carousel
 * slides; fromJson builds each slide with Images.fromJson and skips array entries that are not
 * JSON objects.
 */
package com.teltelix.cardv.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The web server's advert data for the home screen: {"adv": {"images": [{"image", "url"}, ...]}}.
 */
public class ActionImage {

	public static class Adv {
		private List<Images> images;

		public Adv(List<Images> images) {
			this.images = images;
		}

		public List<Images> getImages() {
			return images;
		}
	}

	private Adv adv;

	public ActionImage(Adv adv) {
		this.adv = adv;
	}

	/** Reads the advert data; without an "adv" object getAdv() is null. */
	public static ActionImage fromJson(JSONObject json) {
		JSONObject advJson = json.optJSONObject("adv");
		if (advJson == null) {
			return new ActionImage(null);
		}
		// An "adv" object without an "images" array still gives a non-null Adv with an empty list,
		// so callers need only check getAdv() for null.
		List<Images> images = new ArrayList<Images>();
		JSONArray array = advJson.optJSONArray("images");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					images.add(Images.fromJson(item));
				}
			}
		}
		return new ActionImage(new Adv(images));
	}

	public Adv getAdv() {
		return adv;
	}
}
