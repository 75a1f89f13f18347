/*
 * Holds the user profile as one Serializable instance, loaded with Utils.readObjectFromFile when
 * the class loads and saved with Utils.writeObjectToFile after most setters. The user counts as
 * logged in only when the stored flag and the "IsLogin" preference in "Config" are both true.
 * getUserId returns "0" otherwise. The push flags change only in memory and are saved only when
 * another setter writes the object.
 */
package com.teltelix.cardv.utils;

import android.content.Context;

import com.teltelix.cardv.application.CarDvApplication;

import java.io.Serializable;

public class PersonModel implements Serializable{
	/**
	 * A new, empty profile is used when the read returns null.
	 */
	private static final PersonModel dSingleton = storePerson();
	private String userId;
	private String phoneNum;
	private boolean login;
	private String iconUrl;
	private String nickName;
	private String descriptionStr;
	private String sex = "0";//默认为0
	private String growth;
	private String share_count;
	private String like_count;
	/**
	 * A new profile starts with both push options on.
	 */
	private boolean systemPush = true;
	private boolean replyPush = true;
	private String carBrandUrl = null;

	private PersonModel() {
	}

	private static PersonModel storePerson() {
		PersonModel readObjectFromFile = (PersonModel) Utils.readObjectFromFile();
		if (readObjectFromFile == null) {
			return new PersonModel();
		}
		return readObjectFromFile;
	}

	public static PersonModel getSingleton() {
		return dSingleton;
	}

	/**
	 * Both values must be true. For example, login true with the preference false returns false.
	 */
	public boolean isLogin() {
		boolean isLogin = CarDvApplication.getAppContext().getSharedPreferences("Config", Context.MODE_PRIVATE).getBoolean("IsLogin", false);
		return login && isLogin;
	}

	public void setLogin(boolean login) {
		this.login = login;
		// Each saving setter writes the whole object, so it also saves earlier changes to the push
		// flags.
		Utils.writeObjectToFile(this);
	}

	public String getUserId() {
		if (isLogin()) {
			return userId;
		} else {
			return "0";
		}
	}

	/**
	 * A null id is ignored and nothing is written.
	 */
	public void setUserId(String userId) {
		if (userId != null) {
			this.userId = userId;
			Utils.writeObjectToFile(this);
		}
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		Utils.writeObjectToFile(this);
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		Utils.writeObjectToFile(this);
	}

	/**
	 * Falls back to the phone number only when nickName is null. An empty nickname is returned as
	 * it is.
	 */
	public String userName() {
		if (nickName == null) {
			return phoneNum;
		} else {
			return nickName;
		}
	}

	public String getNickName() {
		return nickName;
	}
	
	public String getCarBrandUrl() {
		return carBrandUrl;
	}
	public void setCarBrandUrl(String carBrandUrl) {
		this.carBrandUrl = carBrandUrl;
		Utils.writeObjectToFile(this);
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
		Utils.writeObjectToFile(this);
	}

	public String getDescriptionStr() {
		return descriptionStr;
	}

	public void setDescriptionStr(String descriptionStr) {
		this.descriptionStr = descriptionStr;
		Utils.writeObjectToFile(this);
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
		Utils.writeObjectToFile(this);
	}

	public String getGrowth() {
		return growth;
	}

	public void setGrowth(String growth) {
		this.growth = growth;
		Utils.writeObjectToFile(this);
	}

	public String getShare_count() {
		return share_count;
	}

	public void setShare_count(String share_count) {
		this.share_count = share_count;
		Utils.writeObjectToFile(this);
	}

	public String getLike_count() {
		return like_count;
	}

	public void setLike_count(String like_count) {
		this.like_count = like_count;
		Utils.writeObjectToFile(this);
	}

	public boolean isSystemPush() {
		return systemPush;
	}

	/**
	 * This change is not written to the file.
	 */
	public void setSystemPush(boolean system_push) {
		this.systemPush = system_push;
	}

	public boolean isReplyPush() {
		return replyPush;
	}

	public void setReplyPush(boolean reply_push) {
		this.replyPush = reply_push;
	}

}
