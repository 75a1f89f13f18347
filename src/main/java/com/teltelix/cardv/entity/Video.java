/*
 * Extends Item with the download and display state of one camera video: size, attributes, list
 * position, progress code, thumbnail and selection. pathOnSever hands off to Item.serverFilePath,
 * so it follows the same rule of dropping the drive and turning backslashes into slashes.
 */
package com.teltelix.cardv.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A video in the camera's list. progress is -1 while no download runs for it, 0..100 while one
 * does, 150 when it is done and 200 when it was cancelled or failed.
 */
public class Video extends Item implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 0 none, 1 front camera ('A' name), 2 rear camera ('B' name) */
	public int doubleVideoType = 0;

	private String size;
	private String timecode;
	private String attr;
	private boolean littleVideo;
	private int position;
	/**
	 * Starts at -1, so a new entry counts as having no download running until setProgress is
	 * called.
	 */
	private int progress = -1;
	/**
	 * Transient, so a Video read back from serialized form has a null bitmap and its thumbnail has
	 * to be set again.
	 */
	private transient Bitmap bitmap;
	private boolean bSelect;
	private boolean complete;
	private String originName;

	public Video()
	{}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public void setTimecode(String timecode)
	{
		this.timecode = timecode;
	}

	public String getAttr()
	{
		return attr;
	}

	public void setAttr(String attr)
	{
		this.attr = attr;
	}

	public boolean isLittleVideo()
	{
		return littleVideo;
	}

	public void setLittleVideo(boolean littleVideo)
	{
		this.littleVideo = littleVideo;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public boolean isbSelect()
	{
		return bSelect;
	}

	public void setbSelect(boolean bSelect)
	{
		this.bSelect = bSelect;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	/** The name the file had on the camera when it differs from getName(); null otherwise. */
	public String originName()
	{
		return originName;
	}

	/** The file's URL on the camera. */
	public String pathOnSever()
	{
		return serverFilePath();
	}
}
