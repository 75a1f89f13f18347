/*
 * Builds the sliding menu's left pane and turns taps on its entries into content switches in the
 * host activity. onClick maps each entry's view id to a selection code and calls selectFragment.
 * Tapping the head image instead starts FeatureSelectActivity and finishes the current activity.
 * selectFragment creates each content fragment on first use and keeps it in a field for reuse,
 * then passes it through switchFragment to the host's switchContent. Both methods cast
 * getActivity() to MainSlidingDrawerActivity, so the fragment must be hosted by one.
 */
package com.teltelix.cardv.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.view.RoundedImageView;

public class LeftSlidingMenuFragment extends Fragment implements
		View.OnClickListener {

	private View mResBtnLayout;
	private View mMallBtnLayout;
	private View mSettingBtnLayout;

	/**
	 * These are the codes selectFragment accepts; NONE_FRAGMENT and any unknown value switch
	 * nothing.
	 */
	public static final int NONE_FRAGMENT = 0;
	public static final int RES_FRAGMENT = 1;
	public static final int MALL_FRAGMENT = 2;
	public static final int SETTING_FRAGMENT = 3;

	private MallFragment mMallFragment;
	private ResGroupFragment mResFragment;
	private SettingsFragment mSettingsFragment;
	private RoundedImageView roundedImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container,
				false);
		mResBtnLayout = view.findViewById(R.id.resBtnLayout);
		mResBtnLayout.setOnClickListener(this);
		mMallBtnLayout = view.findViewById(R.id.mallBtnLayout);
		mMallBtnLayout.setOnClickListener(this);
		// The mall entry is removed from layout (GONE) unless the VersionInfo check returns true;
		// the same check below swaps the head logo.
		if (!VersionInfo.isLenovo()) {
			mMallBtnLayout.setVisibility(View.GONE);
		}
		mSettingBtnLayout = view.findViewById(R.id.settingBtnLayout);
		mSettingBtnLayout.setOnClickListener(this);

		roundedImageView = (RoundedImageView) view
				.findViewById(R.id.headImageView);
		roundedImageView.setOnClickListener(this);
		if(VersionInfo.isLenovo()){
			roundedImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lenovo_left_logo));
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resBtnLayout:
			selectFragment(RES_FRAGMENT);
			break;
		case R.id.mallBtnLayout:
			selectFragment(MALL_FRAGMENT);
			break;
		case R.id.settingBtnLayout:
			selectFragment(SETTING_FRAGMENT);
			break;
		case R.id.headImageView:
			startActivity(new Intent(getActivity(), FeatureSelectActivity.class));
			// Finishing keeps the menu's activity from staying behind the feature picker.
			getActivity().finish();
			break;
		}
	}

	private void switchFragment(Fragment fragment) {
		// A detached fragment has no host to switch content in, so the request is dropped.
		if (getActivity() == null) {
			return;
		}
		((MainSlidingDrawerActivity) getActivity()).switchContent(fragment);
	}

	public void selectFragment(int seletion) {
		Fragment slideContent = null;
		switch (seletion) {
		case RES_FRAGMENT:
			// The host's ResGroupFragment is preferred so both sides share one instance; a new one
			// is made only when detached or when the host returns null, and once cached it is
			// reused.
			if (mResFragment == null) {
				if (getActivity() == null) {
					mResFragment = new ResGroupFragment();
				} else {
					mResFragment = ((MainSlidingDrawerActivity) getActivity())
							.getResGroupFragment();
					if (mResFragment == null) {
						mResFragment = new ResGroupFragment();
					}
				}
			}
			slideContent = mResFragment;
			break;
		case MALL_FRAGMENT:
			if (mMallFragment == null) {
				mMallFragment = new MallFragment();
			}
			slideContent = mMallFragment;
			break;
		case SETTING_FRAGMENT:
			if (mSettingsFragment == null) {
				if (getActivity() == null) {
					mSettingsFragment = new SettingsFragment();
				} else {
					mSettingsFragment = ((MainSlidingDrawerActivity) getActivity())
							.getSettingsFragment();
					if (mSettingsFragment == null) {
						mSettingsFragment = new SettingsFragment();
					}
				}
			}
			slideContent = mSettingsFragment;
			break;
		case NONE_FRAGMENT:
			break;
		default:
			break;
		}
		// NONE_FRAGMENT and unknown codes leave slideContent null, so nothing is switched.
		if (slideContent != null) {
			switchFragment(slideContent);
		}
	}
}
