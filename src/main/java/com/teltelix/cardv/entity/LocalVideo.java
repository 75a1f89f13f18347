/*
 * Holds what the phone-side video list shows for one stored file: name, path, thumbnail bitmap,
 * date text, start date, section number, size text and selection flag, all set and read through
 * plain accessors.
 */
package com.teltelix.cardv.entity;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A video file kept on the phone: a download under Const.VIDEO_PATH or a clip under
 * Const.CLIP_PATH. Two entries are the same only if they are the same object.
 */
public class LocalVideo {

	private String name;
	private String fpath;
	private Bitmap bitmap;
	private String date;
	/**
	 * Kept apart from the date text; neither value is derived from the other in this class.
	 */
	private Date begainDate;
	private int section;
	private String size;
	/**
	 * Starts false for every new entry and changes only through setbSelect.
	 */
	private boolean bSelect;
	/** true for a clip found under Const.CLIP_PATH */
	public boolean isClipVideo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFpath() {
		return fpath;
	}

	public void setFpath(String fpath) {
		this.fpath = fpath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Date getBegainDate() {
		return begainDate;
	}

	public void setBegainDate(Date begainDate) {
		this.begainDate = begainDate;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public String getSize() {
		return size;
	}

	public boolean isbSelect() {
		return bSelect;
	}

	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
}
