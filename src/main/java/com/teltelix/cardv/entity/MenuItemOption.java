/*
 * Holds one menu option as an index string and an id string.
 */
package com.teltelix.cardv.entity;

public class MenuItemOption
{

	public String index;
	public String itemId;

	public MenuItemOption()
	{}
}
