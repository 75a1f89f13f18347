/*
 * Sorts camera videos by comparing their time strings as plain text.
 */
package com.teltelix.cardv.utils;

import com.teltelix.cardv.entity.Video;

import java.util.Comparator;

/** Orders camera videos by their time "yyyy/MM/dd HH:mm:ss", oldest first. */
public class YMComparator implements Comparator<Video> {

	@Override
	public int compare(Video lhs, Video rhs) {
		String l = lhs.getTime() == null ? "" : lhs.getTime();
		String r = rhs.getTime() == null ? "" : rhs.getTime();
		// Plain string order works because the fields have fixed widths and run from year down to
		// second. A missing time counts as "" and sorts first.
		return l.compareTo(r);
	}
}
