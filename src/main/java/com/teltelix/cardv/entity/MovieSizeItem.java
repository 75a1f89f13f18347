/*
 * Holds one movie size choice as index, name and size strings.
 */
package com.teltelix.cardv.entity;

public class MovieSizeItem
{

	public String index;
	public String name;
	public String size;

	public MovieSizeItem()
	{}
}
