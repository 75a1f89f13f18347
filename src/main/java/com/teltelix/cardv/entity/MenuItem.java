/*
 * Holds a menu's name, its command string and its list of options.
 */
package com.teltelix.cardv.entity;

import java.util.ArrayList;

public class MenuItem {

	public String menuNameString;
	public String menuCmdString;
	public ArrayList<MenuItemOption> menuItemOptions;

	public MenuItem() {

	}
}
