/*
 * Wires its two buttons in onCreate and fills the sign-in line from PersonModel in onResume. The
 * buttons only open LoginActivity and CheLiangXinXiActivity and pass nothing, so all sign-in state
 * lives in PersonModel.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.utils.PersonModel;

/**
 * The personal page opened from the home screen: shows whether the user is signed in and leads to
 * the sign-in screen and the vehicle information form.
 */
public class PersonalActivety extends BaseActivity implements View.OnClickListener {
	private TextView loginState;
	private Button loginBtn, carInfoBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.personal_title));
		loginState = (TextView) findViewById(R.id.personal_login_state);
		loginBtn = (Button) findViewById(R.id.personal_login_btn);
		carInfoBtn = (Button) findViewById(R.id.personal_car_info_btn);
		loginBtn.setOnClickListener(this);
		carInfoBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each return, so a sign-in made on LoginActivity shows at once.
		PersonModel person = PersonModel.getSingleton();
		if (person.isLogin()) {
			// signed_in_as takes the user name as its format argument.
			loginState.setText(getResources().getString(R.string.signed_in_as, person.userName()));
		} else {
			loginState.setText(R.string.not_signed_in);
		}
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the buttons found in onCreate.
		if (v == loginBtn) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (v == carInfoBtn) {
			startActivity(new Intent(this, CheLiangXinXiActivity.class));
		}
	}
}
