/*
 * Describes one file entry from the camera's list and turns its camera path into an HTTP address
 * on Const.host through serverFilePath, which Video reuses for pathOnSever.
 */
package com.teltelix.cardv.entity;

import com.teltelix.cardv.utils.Const;

import java.io.Serializable;

/**
 * A file in the camera's list: its name, its raw camera path (such as A:\CARDV\PHOTO\X.JPG), its
 * time ("yyyy/MM/dd HH:mm:ss"), the date key its section header shows and the section number.
 */
public class Item implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String fpath;
	private String date;
	private String time;
	private int section;

	public Item()
	{}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFpath()
	{
		return fpath;
	}

	public void setFpath(String fpath)
	{
		this.fpath = fpath;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public int getSection()
	{
		return section;
	}

	public void setSection(int section)
	{
		this.section = section;
	}

	/**
	 * The file's URL on the camera: the path without its drive, with '\' turned into '/'
	 * (A:\CARDV\PHOTO\X.JPG gives http://host/CARDV/PHOTO/X.JPG). A path that is already a URL is
	 * returned as it is.
	 */
	public String serverFilePath()
	{
		if (fpath == null)
			return null;
		// Checked before the rewrite below, because the colon after "http" would otherwise be
		// taken as a drive separator and cut the address.
		if (fpath.startsWith("http://"))
			return fpath;
		String path = fpath.replace('\\', '/');
		// Only the first colon counts, so "A:/CARDV/X.JPG" keeps "/CARDV/X.JPG"; a path with no
		// colon is kept whole.
		int colon = path.indexOf(':');
		if (colon >= 0)
			path = path.substring(colon + 1);
		// Makes sure there is one leading slash: "A:CARDV\X.JPG" becomes "CARDV/X.JPG" above and
		// "/CARDV/X.JPG" here, before the host is put in front.
		if (!path.startsWith("/"))
			path = "/" + path;
		return "http://" + Const.host + path;
	}
}
