/*
 * Holds request settings and the user's car and shop details as static fields shared across the
 * whole process, read and written through static getters and setters. Action codes are string
 * constants picked per request, while app_sign and app_action stay null until set. Although the
 * class is Serializable, Java never serializes static fields, so a serialized Connect carries none
 * of these values.
 */
package com.teltelix.cardv.cont;

import com.teltelix.cardv.utils.Const;

import java.io.Serializable;

public class Connect implements Serializable {
	/**
	 * application data
	 */
	public static final String app_platform = "0";
	public static final String app_version = "1";
	/**
	 * No accessor exists for newKey, so it is read and written only through the public field.
	 */
	public static String newKey = "YOUR_NEW_KEY";
	/**
	 * The activation code and name start as null, while the other user fields start as empty
	 * strings, so callers must handle both.
	 */
	public static String u_cd_activation_code;
	public static String u_cd_name;
	public static String u_cd_mobile = "";
	public static String u_cd_car_type = "";
	public static String u_cd_car_num = "";
	public static String u_cd_shop_name = "";
	public static String u_cd_shop_seller = "";
	public static String u_cd_shop_seller_phone = "";
	// the sign key used to coping with sign
	public static String key = "YOUR_SIGN_KEY";
	// the char code
	public static String code = "UTF-8";
	// the sign of application interface
	public static String app_sign;
	// the action of application interface
	public static String app_action;
	// the login action of login interface
	public static String app_login = "2002";
	// the register action of register interface
	public static String app_register = "2001";
	// the check version action of check version interface
	public static String check_update = "2004";
	/**
	 * These action codes, like those above, are mutable static strings, so assigning one anywhere
	 * changes it for every later request.
	 */
	public static String Send_JpushID = "2005";
	public static String Request_TASK = "2006";
	public static String Send_JpushIDWithoutId = "2007";
	public static String Request_ADV = "2008";
	public static String Request_AD_SWITCH = "2009";
	
	public static String Request_NewAd_Switch = "2010";
	public static String Delete_Account = "2011";
	public static String Request_NewAD = "2012";
	/**
	 * The 1001 and 300x codes are a separate group from the 200x codes above.
	 */
	public static String app_action_cardv_register = "1001";
	public static String app_action_home_page = "3001";
	public static String app_action_version_update = "3002";
	public static String app_action_home_advertise = "3003";
	/**
	 * Plain constant string "OK"; the code shown does not compare it against anything.
	 */
	public static String CARDV_REGISTER_OK = "OK";

	/**
	 * Returns null until setApp_sign has been called.
	 */
	public static String getApp_sign() {
		return app_sign;
	}

	public static void setApp_sign(String appSign) {
		app_sign = appSign;
	}

	public static String getApp_action() {
		return app_action;
	}

	public static void setApp_action(String appAction) {
		app_action = appAction;
	}

	public static String getU_cd_activation_code() {
		return u_cd_activation_code;
	}

	public static void setU_cd_activation_code(String uCdActivationCode) {
		u_cd_activation_code = uCdActivationCode;
	}

	public static String getU_cd_name() {
		return u_cd_name;
	}

	public static void setU_cd_name(String uCdName) {
		u_cd_name = uCdName;
	}

	public static String getU_cd_mobile() {
		return u_cd_mobile;
	}

	public static void setU_cd_mobile(String uCdMobile) {
		u_cd_mobile = uCdMobile;
	}

	public static String getU_cd_car_type() {
		return u_cd_car_type;
	}

	/**
	 * The setter's name ends in an extra "l" and does not match its getter, so look it up by this
	 * exact name.
	 */
	public static void setU_cd_car_typel(String uCdCarType) {
		u_cd_car_type = uCdCarType;
	}

	public static String getU_cd_car_num() {
		return u_cd_car_num;
	}

	public static void setU_cd_car_num(String uCdCarNum) {
		u_cd_car_num = uCdCarNum;
	}

	public static String getU_cd_shop_name() {
		return u_cd_shop_name;
	}

	public static void setU_cd_shop_name(String uCdShopName) {
		u_cd_shop_name = uCdShopName;
	}

	public static String getU_cd_shop_seller() {
		return u_cd_shop_seller;
	}

	public static void setU_cd_shop_seller(String uCdShopSeller) {
		u_cd_shop_seller = uCdShopSeller;
	}

	public static String getU_cd_shop_seller_phone() {
		return u_cd_shop_seller_phone;
	}

	public static void setU_cd_shop_seller_phone(String uCdShopSellerPhone) {
		u_cd_shop_seller_phone = uCdShopSellerPhone;
	}

	public static String getCode() {
		return code;
	}

	public static void setCode(String code) {
		Connect.code = code;
	}

	public static String getKey() {
		return key;
	}

	public static void setKey(String key) {
		Connect.key = key;
	}

	/**
	 * Reads Const.AD_VERSION rather than any field of this class, so it can differ from
	 * app_version.
	 */
	public static String getNewAppVersion() {
		return Const.AD_VERSION;
	}

	public static String getAppPlatform() {
		return Connect.app_platform;
	}

	public static String getAppVersion() {
		return Connect.app_version;
	}
}
