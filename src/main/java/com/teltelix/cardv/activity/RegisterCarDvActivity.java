/*
 * Registers the device with an activation code that the user types. Once the text reaches
 * numLength characters, registCarDv posts a signed request through PostNetWork. A reply with
 * result_code "1" stores the returned hdid and the registered flag in the default
 * SharedPreferences, locks the input, and starts loadAdvertise. Any other code shows the error
 * icon, and an empty or unparseable reply clears the input. The bnt_xz button leaves for Wi-Fi
 * selection and closes this screen.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.view.DisappearProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCarDvActivity extends BaseActivity implements View.OnClickListener {
	public static final String CARDV_REGISTER = "cardv_register";
	public static final String CARDV_HDID = "hdid";
	private EditText et_num;
	private Button bnt_xz;
	private ImageView iv_duiorcuo;
	/**
	 * Set once a registration succeeds and never reset here, so later full-length edits send no
	 * further request.
	 */
	private boolean mRejestSucess = false;
	private ProgressDialog dialog;
	private AdvCallBack mAdvCallBack = null;

	public interface AdvCallBack {
		public void addAdv(boolean success);
	}

	int numLength = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This default must be set before init, because init reads numLength to build the length
		// filter and may raise it to 8.
		numLength = 4;
		setContentView(R.layout.activity_register_cardv);
		init();
	}

	public void init() {
		et_num = (EditText) findViewById(R.id.register_num);
		if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.LenovoVerion) {
			et_num.setHint(R.string.lenovo_activation_tip);
			numLength = 8;
		}
		// The filter caps input at numLength. With numLength 4, typing "1234" fires registration
		// and a fifth character is rejected, so the length check below can only match at the cap.
		InputFilter[] filter = { new InputFilter.LengthFilter(numLength) };
		et_num.setFilters(filter);
		bnt_xz = (Button) findViewById(R.id.bnt_xyb);
		iv_duiorcuo = (ImageView) findViewById(R.id.iv_duiorcuo);

		et_num.setOnClickListener(this);
		bnt_xz.setOnClickListener(this);

		et_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is drawn gray and any other text black. Clearing the field in
				// registerNetworkError lands here with length 0.
				if (s.length() == 0) {
					et_num.setTextColor(getResources().getColor(R.color.gray4));
				} else {
					et_num.setTextColor(getResources().getColor(R.color.black));
					// 输入满位数后自动注册
					if (s.length() == numLength) {
						// This fires every time the length returns to numLength. Deleting one
						// digit and retyping it sends a new request unless mRejestSucess is
						// already set.
						registCarDv();
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == bnt_xz) {
			CarDvApplication.instance.selectWifiActivity();
			finish();
		}
	}

	private void registCarDv() {
		if (mRejestSucess) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_action", Connect.app_action_cardv_register);
		params.put("app_version", Connect.getAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("u_cd_activation_code", "" + et_num.getText().toString()); // 激活码
		// The remaining profile fields are always sent as a single space.
		params.put("u_cd_mobile", " ");
		params.put("u_cd_car_type", " ");
		params.put("u_cd_car_num", " ");
		params.put("u_cd_shop_name", " ");
		params.put("u_cd_shop_seller", " ");
		params.put("u_cd_shop_seller_phone", " ");
		params.put("u_cd_name", " ");
		// The signature is computed over the map before app_sign is added, so it covers only the
		// fields above.
		params.put("app_sign", Tools.makeApiSign(Connect.key, params, Connect.code));

		PostNetWork.netword(RegisterCarDvActivity.this, Const.url, params, new Success() {
			@Override
			public void run(String result) {
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						// getString throws JSONException when a key is absent, so a reply without
						// result_code or msg takes the catch path to registerNetworkError.
						String rs = json.getString("result_code");
						String msg = json.getString("msg");
						if ("1".equals(rs)) {
							// A success reply without hdid also throws here, before anything is
							// shown or stored.
							String hdid = json.getString("hdid");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							iv_duiorcuo.setVisibility(View.VISIBLE);
							iv_duiorcuo.setBackgroundResource(R.drawable.right);
							mRejestSucess = true;
							bnt_xz.setEnabled(true);
							// 输入法消失
							et_num.setFocusable(false);
							et_num.clearFocus();
							InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							methodManager.hideSoftInputFromWindow(et_num.getWindowToken(), 0);
							// These keys have the same values as SelectBrandActivity's constants,
							// so both screens record registration in the same place. commit writes
							// synchronously.
							SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RegisterCarDvActivity.this).edit();
							prefs.putString(CARDV_HDID, hdid);
							prefs.putString(CARDV_REGISTER, Connect.CARDV_REGISTER_OK);
							prefs.commit();
							loadAdvertise();
						} else {
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
							iv_duiorcuo.setVisibility(View.VISIBLE);
							iv_duiorcuo.setBackgroundResource(R.drawable.error);
						}
					} else {
						registerNetworkError();
					}
				} catch (JSONException e) {
					registerNetworkError();
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Registers a callback with ObtainAdvertise and shows a 20 * 1000 ms (20 s) progress dialog
	 * whose timeout handler is empty. When the callback runs, it calls ObtainAdvertise(null),
	 * sends the update.adv ordered broadcast, and dismisses the dialog if it is still held.
	 */
	private void loadAdvertise() {
		mAdvCallBack = new AdvCallBack() {

			@Override
			public void addAdv(boolean success) {
				CarDvApplication.getInstance().ObtainAdvertise(null);
				Intent intent = new Intent();
				intent.setAction("com.teltelix.cardv.update.adv");
				context.sendOrderedBroadcast(intent, null);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		CarDvApplication.getInstance().ObtainAdvertise(mAdvCallBack);
		dialog = DisappearProgressDialog.show(context, 20 * 1000, context.getString(R.string.loading) + "…", context.getString(R.string.please_wait), true, false,
				new DisappearProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialog dialog) {

					}
				});
	}

	/**
	 * Clearing the text lets the user retype the code, since the next full-length entry triggers
	 * registration again. It also hides the result icon.
	 */
	private void registerNetworkError() {
		Toast.makeText(getApplicationContext(), R.string.register_network_error, Toast.LENGTH_LONG).show();
		et_num.setText("");
		iv_duiorcuo.setVisibility(View.INVISIBLE);
	}

}
