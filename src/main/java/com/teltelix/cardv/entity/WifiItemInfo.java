/*
 * Holds one scanned Wi-Fi network's BSSID, SSID, capability text and signal level, and can be
 * serialized. Equality depends only on the SSID, so networks that share a name compare equal even
 * when their BSSIDs differ.
 */
package com.teltelix.cardv.entity;

import java.io.Serializable;

/**
 * 存储 单个wifi信息
 *
 */
public class WifiItemInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mBSSID; // BSSID
	private String mSSID;  // SSID
	private String mCapabilities; // 加密类型
	private int mLevel; // 信号强度
	
	public String getBSSID()
	{
		return mBSSID;
	}
	
	public void setBSSID(String mBSSID)
	{
		this.mBSSID = mBSSID;
	}
	
	public String getSSID()
	{
		return mSSID;
	}
	
	public void setSSID(String mSSID)
	{
		this.mSSID = mSSID;
	}
	
	public String getmCapabilities()
	{
		return mCapabilities;
	}
	
	public void setmCapabilities(String mCapabilities)
	{
		this.mCapabilities = mCapabilities;
	}
	
	public int getLevel()
	{
		return mLevel;
	}
	
	public void setLevel(int mLevel)
	{
		this.mLevel = mLevel;
	}
	
	@Override
	public String toString()
	{
		// The label reads WifiInfo rather than the class name, and the field names keep their m
		// prefix.
		return "WifiInfo [mBSSID=" + mBSSID + ", mSSID=" + mSSID + ", mCapabilities=" + mCapabilities + ", mLevel=" + mLevel + "]";
	}

	/**
	 * Arguments are stored as given, with no null or range checks.
	 */
	public WifiItemInfo(String mBSSID, String mSSID, String mCapabilities, int mLevel)
	{
		this.mBSSID = mBSSID;
		this.mSSID = mSSID;
		this.mCapabilities = mCapabilities;
		this.mLevel = mLevel;
	}
	
	public WifiItemInfo()
	{}

	/**
	 * Two null SSIDs count as equal. BSSID, capabilities and level are ignored.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		WifiItemInfo other = (WifiItemInfo) obj;
		if (getSSID() == null)
		{
			if (other.getSSID() != null)
				return false;
		}
		else if (!getSSID().equals(other.getSSID()))
			return false;
		
		return true;
	}
}
