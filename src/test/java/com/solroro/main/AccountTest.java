/*
 * Robolectric screen tests that drive the account screens against the in-process server of
 * AppTestBase. They click views and follow each started activity with next() or submit().
 * Third-party sign-in is steered by the static openId fields of Tencent, SsoHandler and
 * WXAPIFactory, which the @After hook clears so one test's choice cannot leak into the next.
 * Server state is set up and checked directly through comFunction calls, and the app's kept login
 * is read back from shared preferences.
 */
package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.solroro.function.comFunction;
import com.solroro.wheelview.WheelView2;
import com.solroro.main.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Log in, third-party sign-in, registration, password reset and change, log out, language, server, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	@After
	public void noOpenIds() {
		Tencent.openId = SsoHandler.openId = WXAPIFactory.openId = null;
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The intro's last page, Log in. */
	private Activity toLogin(Activity launcher) {
		assertTrue(launcher instanceof launcherActivity);
		((ViewPager) launcher.findViewById(R.id.vp_main)).setCurrentItem(4);
		// The idle lets the pager settle on index 4 before tv_login is clicked.
		idle(10);
		click(launcher, R.id.tv_login);
		return next();
	}

	/** Clicks and waits until a finishes and starts the next screen. */
	private Activity submit(Activity a, int id) {
		click(a, id);
		// Waiting for the finish, not just the click, gives the server round trip time to end
		// before next() looks for the started activity.
		waitFor(a::isFinishing);
		return next();
	}

	/** Settings → log out → yes: the intro. */
	private Activity logOut(Activity main) {
		click(page(main, R.id.ll_setting), R.id.rl_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
		// Polls until the kept m_id is gone, the sign that log out is complete, then takes the
		// intro the app started.
		waitFor(() -> sp.getSp().getString("m_id", "").isEmpty());
		return next();
	}

	private JSONObject member(String pw) throws Exception {
		String id = sp.getSp().getString("m_id", "");
		// Both path parts are the kept m_id. The request sends the kept login id and the password
		// pw, and element 2 of the result is parsed as the JSON reply.
		return new JSONObject(comFunction.getDataFromServer_G(c, "member/" + id + "/" + id, null, sp.getSp().getString("m_loginid", ""), pw, "2")[2]);
	}

	/** Answers the activity the shell's page started last (through the shell) for a result; returns its action. */
	private static String answer(Activity main, Activity page, Intent data) {
		// The request went out through main, the shell, so the pending request is read from main's
		// shadow but answered on the page that asked. Each call consumes one request, so two calls
		// answer two requests in order.
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(page).callOnActivityResult(r.requestCode, Activity.RESULT_OK, data);
		return r.intent.getAction();
	}

	@Test
	public void thirdPartySignInAndRegistration() throws Exception {
		// Two accounts are registered with openIds first, so the wb-7 and wx-9 sign-ins find an
		// existing user and reach mainActivity. qq-42 has no account and leads into registration.
		comFunction.getDataFromServer_P(c, "registration", new JSONObject().put("email", "wb@example.com").put("password", "secret1")
				.put("role", "2").put("nickName", "Wendy").put("openId", "wb-7").put("platform", "3"));
		comFunction.getDataFromServer_P(c, "registration", new JSONObject().put("email", "wx@example.com").put("password", "secret1")
				.put("role", "2").put("nickName", "Wang").put("openId", "wx-9").put("platform", "2"));
		Activity login = toLogin(next(startApp()));
		SsoHandler.openId = "wb-7";
		Activity main = submit(login, R.id.tv_weibo);
		assertTrue(main instanceof mainActivity);
		assertEquals("wb@example.com", sp.getSp().getString("m_loginid", ""));
		assertEquals("Wendy", member("").getString("nickName"));

		login = toLogin(logOut(main));
		Tencent.openId = "qq-42";
		Activity r = submit(login, R.id.tv_qq);
		assertTrue(r instanceof regOneActivity);
		// The man icon starts out selected. The tap on iv_sex_w then switches to woman, which the
		// server record later holds as Sex 1.
		assertEquals(R.drawable.icon_man_sel, shadowOf(((ImageView) r.findViewById(R.id.iv_sex_m)).getDrawable()).getCreatedFromResId());   // r_sex 0
		click(r, R.id.iv_sex_w);
		// Four screens each get a tv_next click, and only regTwoActivity gets a date first.
		// DatePicker months are zero-based, so (1990, 2, 15) is 15 March 1990, which the server
		// keeps as 15031990.
		for (int i = 0; i < 4; i++) {   // sex, birthday, height (175 cm), weight (65 kg)
			if (r instanceof regTwoActivity) ((DatePicker) r.findViewById(R.id.dp_birthday)).updateDate(1990, 2, 15);
			click(r, R.id.tv_next);
			r = next();
		}
		type(r, R.id.et_email, "qq@example.com");
		type(r, R.id.et_password, "secret1");
		type(r, R.id.et_repassword, "secret2");
		type(r, R.id.et_nickname, "Quinn");
		click(r, R.id.tv_submit);
		// The mismatched repeat is rejected with err_not_password and then corrected.
		assertEquals(r.getString(R.string.err_not_password), toast());
		type(r, R.id.et_repassword, "secret1");
		main = submit(r, R.id.tv_submit);
		assertTrue(main instanceof mainActivity);
		JSONObject m = member("secret1");
		assertEquals("Quinn|1|15031990|175|65", m.getString("nickName") + "|" + m.getString("Sex") + "|" + m.getString("birthDate") + "|"
				+ m.getString("height") + "|" + m.getString("weight"));
		assertEquals("qq-42", sp.getSp().getString("openId", ""));
		// The kept openId qq-42 now logs in by itself: the server answers success 1.
		assertEquals("1", new JSONObject(comFunction.getDataFromServer_P(c, "login", new JSONObject().put("openId", "qq-42")
				.put("platform", "1").put("role", "2"))[2]).getString("success"));
		login = toLogin(logOut(main));
		WXAPIFactory.openId = "wx-9";
		click(login, R.id.tv_weixin);
		Activity wx = next();   // WeChat answers through the app's callback screen
		assertTrue(wx instanceof WXEntryActivity && wx.isFinishing());
		((loginActivity) login).onResume();   // back on the login form
		// onResume is called by hand after the callback screen finished, and the test then waits
		// for the login form to close.
		waitFor(login::isFinishing);
		assertTrue(next() instanceof mainActivity);
		assertEquals("wx@example.com", sp.getSp().getString("m_loginid", ""));
	}

	@Test
	public void logInResetAndChangeThePasswordThenLogOut() throws Exception {
		keptAccount("ann@example.com", "secret1");
		// Clearing m_id and m_password leaves only the e-mail kept, so the app opens on the intro
		// instead of the main shell.
		sp.updateSp("m_id", "");
		sp.updateSp("m_password", "");
		Activity login = toLogin(next(startApp()));
		click(login, R.id.tv_login);
		// Two local checks in turn: an empty e-mail, then an address without a dot after the @.
		assertEquals(login.getString(R.string.err_empty_email), toast());
		type(login, R.id.et_email, "ann@example");
		click(login, R.id.tv_login);
		assertEquals(login.getString(R.string.err_type_email), toast());
		type(login, R.id.et_email, "ann@example.com");
		type(login, R.id.et_password, "wrong1");
		click(login, R.id.tv_login);
		// The wrong-password message comes back after a server round trip, so it is polled, unlike
		// the two toasts above.
		waitFor(() -> "Wrong e-mail or password".equals(toast()));

		click(login, R.id.tv_weixin);
		// With WXAPIFactory.openId left null, this click ends in the err_weixin_installed toast.
		assertEquals(login.getString(R.string.err_weixin_installed), toast());
		click(login, R.id.tv_forgotpwd);
		Activity f = next();
		type(f, R.id.et_email, "ann@example.com");
		click(f, R.id.tv_sendmail);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_email_tab) != null);
		// The server's record of sent mail is read directly. get(0) is the only mail sent in this
		// test.
		assertEquals("ann@example.com", server.api.mails.get(0).getString("to"));
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_email_tab)).getText().toString().contains("ann@example.com"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_back).performClick();
		assertTrue(f.isFinishing());
		((loginActivity) login).onResume();   // back on the login form: the WeChat try is over, no sign-in starts
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The password from the reset mail is the one that now logs in. secret1 no longer works,
		// as the old-password check below shows.
		String mailed = server.api.mails.get(0).getString("password");
		type(login, R.id.et_password, mailed);
		Activity main = submit(login, R.id.tv_login);
		assertTrue(main instanceof mainActivity);

		click(page(main, R.id.ll_setting), R.id.rl_password);
		Activity p = next();
		type(p, R.id.et_old_password, "secret1");
		click(p, R.id.btn_ok);
		assertEquals(p.getString(R.string.err_notright_oldpassword), toast());
		type(p, R.id.et_old_password, mailed);
		type(p, R.id.et_new_password, "secret2");
		type(p, R.id.et_re_password, "secret2");
		click(p, R.id.btn_ok);
		// A successful change closes the screen, and the wait covers its server call.
		waitFor(p::isFinishing);

		login = toLogin(logOut(main));
		// After log out, the name is cleared, but the e-mail and the new password secret2 stay
		// filled in the form and log in again.
		assertEquals("", sp.getSp().getString("m_name", ""));
		assertEquals("ann@example.com", text(login, R.id.et_email));
		assertEquals("secret2", text(login, R.id.et_password));
		assertTrue(submit(login, R.id.tv_login) instanceof mainActivity);
	}

	@Test
	public void serverLanguageAndProfile() throws Exception {
		keptAccount("pam@example.com", "secret1");
		Activity main = next(startApp());
		Activity set = page(main, R.id.ll_setting);
		assertEquals("语言", languageRow(set));   // the pages follow the chosen language, Chinese by default
		// A different address is kept first, so the server screen's prefill can be checked against
		// it.
		sp.updateSp("defaultServerUrl", "http://127.0.0.1:9/");
		click(set, R.id.rl_server);
		Activity s = next();
		assertEquals("http://127.0.0.1:9/", text(s, R.id.et_server));
		// The last character of baseUrl is cut before typing. After saving, all three keys hold
		// the full baseUrl again, so the screen puts that character back.
		type(s, R.id.et_server, server.baseUrl.substring(0, server.baseUrl.length() - 1));
		click(s, R.id.tv_save);
		assertTrue(s.isFinishing());
		for (String k : new String[] { "defaultServerUrl", "defaultServerWebUrl", "defaultServerWebUrl2" })
			assertEquals(server.baseUrl, sp.getSp().getString(k, ""));

		click(set, R.id.rl_language);
		Activity l = next();
		click(l, R.id.rl_lang_en);
		click(l, R.id.btn_ok);
		assertTrue(l.isFinishing());
		assertEquals("en", sp.getSp().getString("defaultLanguage", ""));
		((mainActivity) main).onResume();   // back in the shell, which restarts the app in the new language
		// The restart is checked only as a started intent for welcomeActivity with
		// FLAG_ACTIVITY_CLEAR_TOP; it is not launched, and the settings page, reopened, already
		// reads English.
		Intent w = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(welcomeActivity.class.getName(), w.getComponent().getClassName());
		assertTrue((w.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Language", languageRow(page(main, R.id.ll_setting)));

		Activity mem = page(main, R.id.ll_member);
		// Waits for the profile load. The kept height 170 shows as 170 cm, and the birth date
		// 01011990 shows as January-1990.
		waitFor(() -> text(mem, R.id.tv_m_height).equals("170 cm"));
		assertEquals("January-1990", text(mem, R.id.tv_m_birthdate));
		type(mem, R.id.et_m_nickname, "Pamela");
		type(mem, R.id.et_m_tel, "5550100");
		click(mem, R.id.tv_m_weight);   // the weight wheel: drag it to 70 kg and let go
		idle(10);
		WheelView2 wv = (WheelView2) mem.findViewById(R.id.wv_weight);
		wv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The offset is 45 whole rows, based on the first row's height, so the wheel stops exactly
		// on a row before ACTION_UP lets it settle.
		wv.scrollTo(0, 45 * ((ViewGroup) wv.getChildAt(0)).getChildAt(0).getHeight());
		wv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(100);
		assertEquals("70 kg", text(mem, R.id.tv_m_weight));
		click(mem, R.id.tv_about);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.et_m_about)).setText("Boxer");
		d.findViewById(R.id.tv_yes).performClick();

		click(mem, R.id.civ_avatar);
		// Item 0 of the avatar dialog leads to the content pick. Its answer starts the crop, which
		// is answered with a 100×100 bitmap in data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_GET_CONTENT, answer(main, mem, new Intent().setData(Uri.parse("content://media/external/images/media/1"))));
		assertEquals("com.android.camera.action.CROP", answer(main, mem, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))));

		click(mem, R.id.btn_comp);
		waitFor(() -> mem.getString(R.string.tv_memberinfo_save).equals(toast()));
		JSONObject m = member("secret1");
		// The birth date 01011990 comes unchanged from keptAccount: the save keeps it although it
		// was never edited.
		assertEquals("Pamela|5550100|70|Boxer|01011990", m.getString("nickName") + "|" + m.getString("Telephone") + "|" + m.getString("weight") + "|" + m.getString("comments")
				+ "|" + m.getString("birthDate"));
		assertTrue(m.getString("headPhoto").startsWith("photos/"));
		assertEquals("Pamela", sp.getSp().getString("m_name", ""));
	}

	@Test
	public void profileWithAnEmptySexKeepsTheOtherFieldsAndTheBirthDay() throws Exception {
		keptAccount("pam@example.com", "secret1");
		// Sex is blanked on the server while the birth date and phone change. The screen must
		// still show the kept height and weight, and show 15061990 as 1990-06.
		comFunction.getDataFromServer_P(c, "modifyUserInfo", new JSONObject().put("Sex", "").put("birthDate", "15061990").put("Telephone", "5550100"), "pam@example.com", "secret1", "2");
		Activity mem = page(next(startApp()), R.id.ll_member);
		waitFor(() -> text(mem, R.id.et_m_tel).equals("5550100"));
		assertEquals("170 cm|60 kg|1990-06", text(mem, R.id.tv_m_height) + "|" + text(mem, R.id.tv_m_weight) + "|" + text(mem, R.id.tv_m_birthdate));
		click(mem, R.id.btn_comp);
		waitFor(() -> mem.getString(R.string.tv_memberinfo_save).equals(toast()));
		JSONObject m = member("secret1");
		// The save sends back height 170 and weight 60 and the full birth date, day 15 included,
		// although the screen showed only year and month.
		assertEquals("170|60|15061990", m.getString("height") + "|" + m.getString("weight") + "|" + m.getString("birthDate"));
	}

	private static String languageRow(Activity set) {
		// The first child of rl_language is its label, so its text follows the app's language.
		return ((TextView) ((ViewGroup) set.findViewById(R.id.rl_language)).getChildAt(0)).getText().toString();
	}
}
