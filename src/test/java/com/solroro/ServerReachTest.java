/*
 * Runs registration, login and an authenticated member fetch against a local sbserver.Server, with
 * comFunction pointed at it through the defaultServerUrl preference.
 */
package com.solroro;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import sbserver.Server;

/** Calls made through comFunction reach the replacement server and come back, with and without the account. */
@RunWith(RobolectricTestRunner.class)
public class ServerReachTest {
	@Test
	public void registerLogInAndCallWithTheAccount() throws Exception {
		Server s = Server.start(0);
		try {
			Context c = RuntimeEnvironment.getApplication();
			// Every later comFunction call goes to the address stored here.
			new sPreferences(c).updateSp("defaultServerUrl", s.baseUrl);
			String[] r = comFunction.getDataFromServer_P(c, "registration", new JSONObject().put("Sex", "0").put("email", "ann@example.com")
					.put("password", "abc123").put("role", "2").put("nickName", "Ann").put("weight", "60").put("birthDate", "01021991").put("height", "170"));
			// Each result is {flag, message, body}: "1" means success, and the body carries the
			// new userId.
			assertEquals("1", r[0]);
			String id = new JSONObject(r[2]).getString("userId");

			r = comFunction.getDataFromServer_P(c, "login", new JSONObject().put("email", "ann@example.com").put("password", "bad").put("role", "2"));
			// A wrong password gives flag "0" and the server's message, while the right one
			// returns the same userId as registration.
			assertEquals("0", r[0]);
			assertEquals("Wrong e-mail or password", r[1]);
			r = comFunction.getDataFromServer_P(c, "login", new JSONObject().put("email", "ann@example.com").put("password", "abc123").put("role", "2"));
			assertEquals(id, new JSONObject(r[2]).getString("userId"));

			// The member path repeats the id, and the call sends login id, password and role; only
			// the password differs in the failing call, whose message differs from login's.
			r = comFunction.getDataFromServer_G(c, "member/" + id + "/" + id, new JSONObject(), "ann@example.com", "abc123", "2");
			assertEquals("170", new JSONObject(r[2]).getString("height"));
			r = comFunction.getDataFromServer_G(c, "member/" + id + "/" + id, new JSONObject(), "ann@example.com", "bad", "2");
			assertEquals("0", r[0]);
			assertEquals("Wrong account or password", r[1]);
		} finally {
			// Stopped even when an assertion fails.
			s.stop();
		}
	}
}
