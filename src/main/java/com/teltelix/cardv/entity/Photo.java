/*
 * Represents a photo as an Item whose equality and hash depend only on the file path. As a result,
 * two photos with the same path count as one in sets and maps.
 */
package com.teltelix.cardv.entity;

import java.io.Serializable;

public class Photo extends Item implements Serializable
{
	private static final long serialVersionUID = 7328493133206853070L;
	/**
	 * Copies name, path, date, time and section from the given item, which must not be null.
	 */
	public Photo(Item item)
	{
		setName(item.getName());
		setFpath(item.getFpath());
		setDate(item.getDate());
		setTime(item.getTime());
		setSection(item.getSection());
	}
	
	public Photo()
	{}

	public int hashCode()
	{
		int prime = 31;
		int result = 1;
		// With a null path the hash is 31 * 1 + 0 = 31; otherwise it is 31 plus the path's hash,
		// which keeps it consistent with equals.
		result = prime * result + (getFpath() == null ? 0 : getFpath().hashCode());
		
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		
		Photo other = (Photo) obj;
		if (getFpath() == null)
		{
			if (other.getFpath() != null)
				return false;
		}
		else if (!getFpath().equals(other.getFpath()))
			return false;
		
	
		return true;
	}
}
