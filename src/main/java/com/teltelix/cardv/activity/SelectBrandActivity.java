/*
 * Lets the user pick a car brand, from the grid rows built in setupData, a list row, or the
 * footer's other-brand text. Every pick goes through a confirmation dialog before
 * requestByBrandName. That method maps the brand name to a fixed code and posts a signed register
 * request. On success it stores the returned hdid and the registered flag, and named brands then
 * go on to loadAdvertise. The other brand stores OTHERDEFAULTHDID_STRING at once and leaves for
 * Wi-Fi selection, but still sends the request and suppresses its error messages. selectWifi is
 * guarded by closeActivity, so leaving happens at most once however many paths reach it.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.BrandAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.entity.BrandItem;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.view.DisappearProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectBrandActivity extends BaseActivity {
	public static final String CARDV_REGISTER = "cardv_register";
	public static final String CARDV_HDID = "hdid";
	/**
	 * Stored as hdid as soon as the other brand is confirmed, before any server reply. A later
	 * success reply overwrites it with the server's hdid.
	 */
	public static final String OTHERDEFAULTHDID_STRING = "9999";
	private ProgressDialog dialog;
	private ListView mListView;
	private List<BrandItem> rowList;
	/**
	 * Running counter used only by addBrandToArr. It keeps counting across calls, so each small
	 * row gets the next index.
	 */
	private int rowIndex = 0;
	private RegisterCarDvActivity.AdvCallBack mAdvCallBack = null;
	/**
	 * Holds the name from the latest askConfrimSelect call; the positive button reads it when
	 * pressed.
	 */
	private String brandString;
	/**
	 * Set by the first selectWifi call, so the ad callback, the dialog timeout and the other-brand
	 * path cannot open Wi-Fi selection twice.
	 */
	private boolean closeActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_brand);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.select_brand));
		// rowList must be filled before the adapter is built from it.
		setupData();
		mListView = (ListView) findViewById(R.id.brand_list);
		BrandAdapter brandAdapter = new BrandAdapter(this, rowList);
		// The string a grid cell reports is later matched against brand string resources. A string
		// that matches none of them is sent as code "8888".
		brandAdapter.callBack = new BigBrandItemClickCallBack() {

			@Override
			public void itemClick(String strId) {
				askConfrimSelect(strId);
			}
		};
		mListView.setAdapter(brandAdapter);
		// 设置footerView
		View footerView = LayoutInflater.from(this).inflate(R.layout.brand_select_footer, mListView, false);
		TextView selectIdTextView = (TextView) footerView.findViewById(R.id.brand_footer_textview);
		selectIdTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping this footer text scrolls the list back to the first row.
				mListView.setSelection(0);
			}
		});
		TextView otherTextView = (TextView) footerView.findViewById(R.id.brand_other_textview);
		otherTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				askConfrimSelect(getResources().getString(R.string.other_brand));
			}
		});
		// With isSelectable false, the footer never arrives as an item click; only its two text
		// views respond.
		mListView.addFooterView(footerView, null, false);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View row_layout, int rowIndex, long arg3) {
				// With no header view and a non-selectable footer, the click position indexes
				// rowList directly.
				BrandItem targetRowItem = rowList.get(rowIndex);
				askConfrimSelect(targetRowItem.titleString);
			}
		});
	}

	/**
	 * Builds one title row, then big-brand rows holding lie (4) ids each, then a separator row.
	 * With the 16 ids below, new rows start at i = 0, 4, 8 and 12, giving 1 + 4 + 1 = 6 rows in
	 * total.
	 */
	private void setupData() {
		rowList = new ArrayList<BrandItem>();
		BrandItem hotBrandTitleItem = new BrandItem();
		hotBrandTitleItem.titleString = getResources().getString(R.string.hot_brand);
		hotBrandTitleItem.setRowType(BrandItem.titleRowType);
		rowList.add(hotBrandTitleItem);
		int brandNameIds[] = { R.string.aodi, R.string.benzi, R.string.bmw, R.string.bieke, R.string.baoshijie, R.string.bentian, R.string.dazong,
				R.string.fengtian, R.string.fute, R.string.kaidilake, R.string.qiya, R.string.leikesasi, R.string.nisang,
				R.string.xuetienong, R.string.xuefulan, R.string.woerwo, };
		int strIds[] = null;
		int lie = 4;
		int len = brandNameIds.length;
		// 每行放4个品牌
		for (int i = 0; i < len; i++) {
			int currentHang = i / lie;
			int currentLie = i % lie;
			if (currentLie == 0) {
				BrandItem rowItem = new BrandItem();
				rowItem.setRowType(BrandItem.bigBrandType);
				// Each row keeps a reference to this array, so the following iterations fill it in
				// place. If the id count were not a multiple of 4, the last row's unused slots
				// would stay 0.
				strIds = new int[lie];
				rowItem.strIds = strIds;
				rowList.add(rowItem);
			}
			// strIds is null only before the first row, and i = 0 always creates that row.
			if (null != strIds) {
				strIds[currentLie] = brandNameIds[i];
			}

		}
		BrandItem tableFooter = new BrandItem();
		tableFooter.setRowType(BrandItem.separateType);
		rowList.add(tableFooter);
	}

	/**
	 * Adds one small row per id and marks the last one smallAndSeparateType. Starting from
	 * rowIndex 0 with three ids, the rows get indices 1, 2 and 3, and the third one ends the
	 * group.
	 */
	private void addBrandToArr(int brandNameIds[]) {
		for (int i = 0; i < brandNameIds.length; i++) {
			rowIndex++;
			BrandItem rowItem = new BrandItem();
			if (i == brandNameIds.length - 1) {
				rowItem.setRowType(BrandItem.smallAndSeparateType);
			} else {
				rowItem.setRowType(BrandItem.smallType);
			}
			rowItem.titleString = getResources().getString(brandNameIds[i]);
			rowItem.rowIndex = rowIndex;
			rowList.add(rowItem);
		}
	}

	public interface BigBrandItemClickCallBack {
		public void itemClick(String strId);
	}

	/**
	 * The message is the confirm text followed by the brand in single quotes. The negative
	 * button's handler is empty.
	 */
	private void askConfrimSelect(String brandName) {
		brandString = brandName;
		CustomerDialog customerDialog = new CustomerDialog(SelectBrandActivity.this);
		customerDialog.builder().setTitle(getResources().getString(R.string.tip))
				.setMsg(getResources().getString(R.string.confrim_select_brand) + "'" + brandName + "'").setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.conform), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestByBrandName(brandString);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	private void requestByBrandName(final String brandName) {
		// Any progress dialog left from an earlier request is hidden and dropped before a new one
		// starts.
		if (dialog != null) {
			dialog.hide();
			dialog = null;
		}
		// Named brands wait behind a non-cancelable dialog. The other brand writes its default
		// hdid and leaves through selectWifi right away, and the request below is still sent.
		if (!brandName.equals(getResources().getString(R.string.other_brand))) {
			dialog = new ProgressDialog(SelectBrandActivity.this);
			dialog.setMessage(getResources().getString(R.string.wait_along));
			dialog.setCancelable(false);
			dialog.show();
		} else {
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(SelectBrandActivity.this).edit();
			prefs.putString(CARDV_HDID, OTHERDEFAULTHDID_STRING);
			prefs.putString(CARDV_REGISTER, Connect.CARDV_REGISTER_OK);
			prefs.commit();
			selectWifi();
		}
		String brandStrId;
		// map brand name to activation code
		if (getResources().getString(R.string.aodi).equals(brandName)) {
			brandStrId = "1011";
		} else if (getResources().getString(R.string.benzi).equals(brandName)) {
			brandStrId = "1012";
		} else if (getResources().getString(R.string.bmw).equals(brandName)) {
			brandStrId = "1013";
		} else if (getResources().getString(R.string.bieke).equals(brandName)) {
			brandStrId = "1014";
		} else if (getResources().getString(R.string.baoshijie).equals(brandName)) {
			brandStrId = "1015";
		} else if (getResources().getString(R.string.bentian).equals(brandName)) {
			brandStrId = "1016";
		} else if (getResources().getString(R.string.dazong).equals(brandName)) {
			brandStrId = "1017";
		} else if (getResources().getString(R.string.fengtian).equals(brandName)) {
			brandStrId = "1018";
		} else if (getResources().getString(R.string.fute).equals(brandName)) {
			brandStrId = "1019";
		} else if (getResources().getString(R.string.kaidilake).equals(brandName)) {
			brandStrId = "1020";
		} else if (getResources().getString(R.string.qiya).equals(brandName)) {
			brandStrId = "1021";
		} else if (getResources().getString(R.string.leikesasi).equals(brandName)) {
			brandStrId = "1022";
		} else if (getResources().getString(R.string.nisang).equals(brandName)) {
			brandStrId = "1023";
		} else if (getResources().getString(R.string.xuetienong).equals(brandName)) {
			brandStrId = "1024";
		} else if (getResources().getString(R.string.xuefulan).equals(brandName)) {
			brandStrId = "1025";
		} else if (getResources().getString(R.string.woerwo).equals(brandName)) {
			brandStrId = "1026";
		} else {
			brandStrId = "8888";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_action", Connect.app_action_cardv_register);
		params.put("app_version", Connect.getAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("u_cd_activation_code", "" + brandStrId); // 激活码
		params.put("u_cd_mobile", " ");
		params.put("u_cd_car_type", " ");
		params.put("u_cd_car_num", " ");
		params.put("u_cd_shop_name", " ");
		params.put("u_cd_shop_seller", " ");
		params.put("u_cd_shop_seller_phone", " ");
		params.put("u_cd_name", " ");
		String appSign = Tools.makeApiSign(Connect.key, params, Connect.code);
		// The request body repeats the signed fields and adds app_sign, which leaves the map the
		// signature was computed over unchanged.
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("app_sign", appSign);
		m_params.put("app_action", Connect.app_action_cardv_register);
		m_params.put("app_platform", Connect.getAppPlatform());
		m_params.put("app_version", Connect.getAppVersion());
		m_params.put("u_cd_activation_code", "" + brandStrId);
		m_params.put("u_cd_mobile", " ");
		m_params.put("u_cd_car_type", " ");
		m_params.put("u_cd_car_num", " ");
		m_params.put("u_cd_shop_name", " ");
		m_params.put("u_cd_shop_seller", " ");
		m_params.put("u_cd_shop_seller_phone", " ");
		m_params.put("u_cd_name", " ");

		PostNetWork.netword(SelectBrandActivity.this, Const.url, m_params, new Success() {
			@Override
			public void run(String result) {
				// The dialog is dismissed here; loadAdvertise then replaces the reference, or the
				// next request drops it.
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						String rs = json.getString("result_code");
						String msg = json.getString("msg");
						if ("1".equals(rs)) {
							// This runs for every brand. For the other brand, it replaces the
							// stored default hdid with the server's value.
							String hdid = json.getString("hdid");
							SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(SelectBrandActivity.this).edit();
							prefs.putString(CARDV_HDID, hdid);
							prefs.putString(CARDV_REGISTER, Connect.CARDV_REGISTER_OK);
							prefs.commit();
							// Only named brands load advertisements, because the other-brand path
							// has already gone through selectWifi.
							if (!brandName.equals(getResources().getString(R.string.other_brand))) {
								loadAdvertise();
							}
						} else {
							// Failures are shown only for named brands; after an other-brand pick,
							// they stay silent.
							if (!brandName.equals(getResources().getString(R.string.other_brand))) {
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						if (!brandName.equals(getResources().getString(R.string.other_brand))) {
							registerNetworkError();
						}
					}
				} catch (JSONException e) {
					if (!brandName.equals(getResources().getString(R.string.other_brand))) {
						registerNetworkError();
					}
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Registers the ad callback and shows a 10 * 1000 ms (10 s) progress dialog. Both the
	 * callback, while the dialog is still held, and the timeout call selectWifi, and the
	 * closeActivity guard makes only the first of them navigate.
	 */
	private void loadAdvertise() {
		mAdvCallBack = new RegisterCarDvActivity.AdvCallBack() {

			@Override
			public void addAdv(boolean success) {
				CarDvApplication.getInstance().ObtainAdvertise(null);
				Intent intent = new Intent();
				intent.setAction("com.teltelix.cardv.update.adv");
				context.sendOrderedBroadcast(intent, null);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					selectWifi();
				}
			}
		};
		CarDvApplication.getInstance().ObtainAdvertise(mAdvCallBack);

		dialog = DisappearProgressDialog.show(context, 10 * 1000, context.getString(R.string.loading) + "…", context.getString(R.string.please_wait), true, false,
				new DisappearProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialog dialog) {
						selectWifi();
					}
				});
	}

	/**
	 * Shows a toast only; this screen has no input or icon to reset.
	 */
	private void registerNetworkError() {
		Toast.makeText(getApplicationContext(), R.string.register_network_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The first call opens Wi-Fi selection and finishes; every later call returns here.
	 */
	private void selectWifi() {
		if (closeActivity) {
			return;
		}
		closeActivity = true;
		CarDvApplication.instance.selectWifiActivity();
		finish();
	}
}
