/*
 * Holds one row of a brand list: a row type code, a row index, a title and an int array, and can
 * be serialized whole.
 */
package com.teltelix.cardv.entity;

import java.io.Serializable;

public class BrandItem implements Serializable
{
	private int rowType;

	public int rowIndex;
	public String titleString;
	
	public int[] strIds;
	
	/**
	 * Row type codes 1 to 6; setRowType stores any int and nothing here checks it against these
	 * values.
	 */
	public static final int titleRowType = 1;
	public static final int bigBrandType = 2;
	public static final int separateType = 3;
	public static final int letterType = 4;
	public static final int smallType = 5;
	public static final int smallAndSeparateType = 6;

	
	public int getRowType()
	{
		return rowType;
	}

	public void setRowType(int rowType)
	{
		this.rowType = rowType;
	}
}
