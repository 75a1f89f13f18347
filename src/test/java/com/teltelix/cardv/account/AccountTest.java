/*
 * Drives the account screens with Robolectric and checks what they send to WebStandIn, which
 * records each request as a form map keyed by field name. The tests also check toasts, started
 * activities and saved preferences. setUp clears the shared server's records, so each test sees
 * only its own requests. Results from requests are awaited with Loop.until and a 5-second limit.
 */
package com.teltelix.cardv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.CheLiangXinXiActivity;
import com.teltelix.cardv.activity.LoginActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.PersonalActivety;
import com.teltelix.cardv.activity.ProtocolActivity;
import com.teltelix.cardv.activity.RegisterCarDvActivity;
import com.teltelix.cardv.activity.SelectBrandActivity;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.PersonModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.WebStandIn;

/** The personal page, sign-in, vehicle form and device registration against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String REFUSED = "Activation code not valid"; // the stand-in's answer to 1001
	/**
	 * One instance serves every test; only the reset in setUp keeps their records apart.
	 */
	private final WebStandIn web = WebStandIn.shared();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		web.reset();
	}

	/**
	 * Returns the first recorded form whose app_action matches, or null when no such form has been
	 * sent yet.
	 */
	private Map<String, String> form(String action) {
		for (Map<String, String> f : web.received()) {
			if (action.equals(f.get("app_action"))) {
				return f;
			}
		}
		return null;
	}

	private static String next(Activity from) {
		// getNextStartedActivity also removes the intent it returns, so each call sees the next
		// start; with none started it returns null and this call fails the test.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static void fill(LoginActivity a, String phone, String pwd) {
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		((EditText) a.findViewById(R.id.yzm)).setText(pwd);
	}

	private static boolean toast(String text) {
		// Only the latest toast is compared; earlier ones are not seen.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private String registered() {
		// Null means that no device registration was saved under cardv_register.
		return PreferenceManager.getDefaultSharedPreferences(app).getString("cardv_register", null);
	}

	@Test
	public void personalPageShowsSignedOutAndOpensSignInAndVehicleForm() {
		PersonalActivety p = Robolectric.buildActivity(PersonalActivety.class).setup().get();
		// A fresh personal page shows not_signed_in, and each of its two buttons starts one
		// activity.
		assertEquals(app.getString(R.string.not_signed_in), ((TextView) p.findViewById(R.id.personal_login_state)).getText().toString());
		p.findViewById(R.id.personal_login_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(p));
		p.findViewById(R.id.personal_car_info_btn).performClick();
		assertEquals(CheLiangXinXiActivity.class.getName(), next(p));
	}

	@Test
	public void registerAndSignInRecordTheLoginAndLinksOpenTheProtocol() {
		ActivityController<PersonalActivety> personal = Robolectric.buildActivity(PersonalActivety.class).setup();
		personal.get().findViewById(R.id.personal_login_btn).performClick();
		// The sign-in screen is built from the intent that the personal page started.
		LoginActivity reg = Robolectric.buildActivity(LoginActivity.class, shadowOf(personal.get()).getNextStartedActivity()).setup().get();
		// The agree toggle must be on before register or login does anything.
		reg.findViewById(R.id.agreeImageView).performClick();
		fill(reg, "13800001111", "secret1");
		reg.findViewById(R.id.register_btn).performClick();
		// The screen finishes on success; by then the login is held both in PersonModel and in the
		// Config preferences.
		assertTrue(Loop.until(reg::isFinishing, 5000));
		assertTrue(PersonModel.getSingleton().isLogin());
		assertTrue(app.getSharedPreferences("Config", 0).getBoolean("IsLogin", false));
		// The 2005 form can arrive after the screen closes, so it is awaited on its own; it must
		// carry the new user id.
		assertTrue(Loop.until(() -> form("2005") != null, 5000));
		assertEquals(PersonModel.getSingleton().getUserId(), form("2005").get("user_id"));
		// Pausing and resuming makes the personal page show the signed-in text.
		personal.pause().resume();
		assertEquals(app.getString(R.string.signed_in_as, "13800001111"),
				((TextView) personal.get().findViewById(R.id.personal_login_state)).getText().toString());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.agreeImageView).performClick();
		fill(login, "13800001111", "secret1");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Loop.until(login::isFinishing, 5000));
		// Signing in again with the same number sends a 2002 form with that mobile.
		assertEquals("13800001111", form("2002").get("mobile"));

		// The first twelve characters of read_xy hold two links, each opening ProtocolActivity
		// with its page URL followed by a t query.
		ClickableSpan[] links = ((Spanned) ((TextView) login.findViewById(R.id.read_xy)).getText()).getSpans(0, 12, ClickableSpan.class);
		links[0].onClick(null);
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(ProtocolActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("webUrl").startsWith(Const.Service_URL + "?t="));
		links[1].onClick(null);
		assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("webUrl").startsWith(Const.Privacy_URL + "?t="));
	}

	@Test
	public void loginKeepsItsInputRulesAndShowsARefusal() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks run in order: agree off, a 10-digit number, a 5-character password; each
		// refusal shows its toast and sends nothing, so only the valid fourth tap reaches the
		// server.
		fill(login, "13800001111", "secret1");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(toast(app.getString(R.string.aggre_protocol)));
		login.findViewById(R.id.agreeImageView).performClick();
		fill(login, "1380000111", "secret1");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(toast("请输入11位手机号"));
		fill(login, "13800001111", "12345");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(toast("请输入长度为6到16位密码"));
		fill(login, "13800001111", "secret1"); // no such account on the server
		login.findViewById(R.id.login_btn).performClick();
		// The refused login leaves the screen open and nobody signed in.
		assertTrue(Loop.until(() -> toast("Wrong mobile number or password"), 5000));
		assertEquals(1, web.received().size()); // the three refused taps sent nothing
		assertFalse(login.isFinishing());
		assertFalse(PersonModel.getSingleton().isLogin());
	}

	@Test
	public void vehicleFormSubmitOpensTheCameraResources() {
		CheLiangXinXiActivity form = Robolectric.buildActivity(CheLiangXinXiActivity.class).setup().get();
		((EditText) form.findViewById(R.id.chexing)).setText("Golf");
		// Submitting opens MainSlidingDrawerActivity with its fragment extra set to 1.
		form.findViewById(R.id.bnt_xz).performClick();
		Intent i = shadowOf(form).getNextStartedActivity();
		assertEquals(MainSlidingDrawerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("fragment", 0));
		form.findViewById(R.id.ibtn_return).performClick();
		assertTrue(form.isFinishing());
	}

	/**
	 * The tall-screen qualifier lets the list lay out every row down to its footer, so the footer
	 * is the list's last child.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void brandRegistrationSendsTheBrandCodeAndShowsTheRefusal() {
		SelectBrandActivity a = Robolectric.buildActivity(SelectBrandActivity.class).setup().get();
		ListView list = a.findViewById(R.id.brand_list);
		// A tap on the footer beside its two links is no row tap (it threw IndexOutOfBounds).
		View footer = list.getChildAt(list.getChildCount() - 1);
		// The touch lands 2 px inside the footer's right edge, halfway down.
		float x = footer.getRight() - 2, y = footer.getTop() + footer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Running the looper lets any posted click handling or dialog come through; none may
		// appear.
		Loop.run(300);
		assertNull(ShadowDialog.getLatestDialog());

		list.getChildAt(1).findViewById(R.id.brand_grid_col1).performClick(); // first brand: Audi
		// Confirming the dialog sends a 1001 form with the brand code 1011; it is refused, nothing
		// is saved as registered, and the screen stays open.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertTrue(Loop.until(() -> toast(REFUSED), 5000));
		assertEquals("1011", form("1001").get("u_cd_activation_code"));
		assertNull(registered());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aFullActivationCodeIsSentAndItsRefusalShown() {
		RegisterCarDvActivity a = Robolectric.buildActivity(RegisterCarDvActivity.class).setup().get();
		EditText code = a.findViewById(R.id.register_num);
		// Three characters send nothing; the appended fourth triggers the request, as the single
		// recorded form shows.
		code.setText("123");
		code.append("4");
		assertTrue(Loop.until(() -> toast(REFUSED), 5000));
		assertEquals(1, web.received().size());
		assertEquals("1234", form("1001").get("u_cd_activation_code"));
		ImageView mark = a.findViewById(R.id.iv_duiorcuo);
		// After the refusal, the mark shows the error drawable and the next button stays disabled.
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(R.drawable.error, shadowOf(mark.getBackground()).getCreatedFromResId());
		assertFalse(a.findViewById(R.id.bnt_xyb).isEnabled());
		assertNull(registered());
	}
}
