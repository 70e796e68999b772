/*
 * Tests comFunction's HTTP helpers against a local JDK HttpServer that records the last request,
 * and then its date, score and sort-key helpers. Pointing the defaultServerUrl preference at that
 * server routes the calls there, and each result array is {flag, message, body}.
 */
package com.solroro.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.solroro.pref.sPreferences;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComFunctionTest {
	private final Context c = RuntimeEnvironment.getApplication();
	/**
	 * Overwritten by each request, so the asserts read the latest call; a missing header is stored
	 * as null.
	 */
	private final Map<String, String> seen = new HashMap<>();
	private HttpServer server;

	/** Answers 200 {"ok":1} on /ok..., 400 with a Comment on /bad, 500 without a body elsewhere. */
	private void serve() throws Exception {
		// Port 0 makes the OS pick a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.put("uri", ex.getRequestURI().getRawPath());
			seen.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
			seen.put("role", ex.getRequestHeaders().getFirst("X-Role"));
			seen.put("openId", ex.getRequestHeaders().getFirst("X-OpenId") + "/" + ex.getRequestHeaders().getFirst("X-Platform"));
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			String path = ex.getRequestURI().getPath();
			byte[] out = (path.startsWith("/ok") ? "{\"ok\":1}" : path.equals("/bad") ? "{\"success\":\"0\",\"Comment\":\"wrong password\"}" : "").getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, which is used for the empty 500
			// reply.
			ex.sendResponseHeaders(path.startsWith("/ok") ? 200 : path.equals("/bad") ? 400 : 500, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		new sPreferences(c).updateSp("defaultServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	@Test
	public void serverCallsSendTheAccountAndEncodeThePath() throws Exception {
		serve();
		String[] r = comFunction.getDataFromServer_P(c, "ok/a b%20é", new JSONObject("{'x':1}"), "me@x.org", "pw", "2");
		// The space and é are percent-encoded as UTF-8, while the existing %20 is sent unchanged
		// rather than encoded twice.
		assertArrayEquals(new String[] { "1", "", "{\"ok\":1}" }, r);
		assertEquals("/ok/a%20b%20%C3%A9", seen.get("uri"));
		// Login id and password go as HTTP Basic and the role as X-Role; "null/null" shows neither
		// open-id header was sent.
		assertEquals("Basic bWVAeC5vcmc6cHc=", seen.get("auth"));
		assertEquals("2", seen.get("role"));
		assertEquals("{\"x\":1}", seen.get("body"));
		assertEquals("null/null", seen.get("openId"));

		// A third-party account: no Basic without a login id, its open id instead.
		new sPreferences(c).updateSp("openId", "oid");
		new sPreferences(c).updateSp("platform", "2");
		// The open id and platform come from the preferences set above, not from the arguments.
		assertEquals("1", comFunction.getDataFromServer_G(c, "ok", null, "", "", "2")[0]);
		assertNull(seen.get("auth"));
		assertEquals("oid/2", seen.get("openId"));
		// The calls without an account send none.
		comFunction.getDataFromServer_G(c, "ok", null);
		assertNull(seen.get("role"));
	}

	@Test
	public void serverFailuresComeBackAsZeroWithAMessage() throws Exception {
		serve();
		// A 400 with a JSON body still yields flag "0", takes the message from Comment and keeps
		// the body.
		String[] r = comFunction.getDataFromServer_P(c, "bad", new JSONObject(), "a", "b", "2");
		assertEquals("0", r[0]);
		assertEquals("wrong password", r[1]);
		assertEquals("wrong password", new JSONObject(r[2]).getString("Comment"));
		// A 500 with no body gives "HTTP 500" and an empty JSON object.
		assertArrayEquals(new String[] { "0", "HTTP 500", "{}" }, comFunction.getDataFromServer_G2(c, "other", null, "a", "b", "2"));

		// A port opened and closed at once has no listener, so the call cannot connect; only the
		// presence of a message is checked.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		new sPreferences(c).updateSp("defaultServerUrl", "http://127.0.0.1:" + port + "/");
		r = comFunction.getDataFromServer_G(c, "login", new JSONObject());
		assertEquals("0", r[0]);
		assertNotNull(r[1]);
		assertEquals("{}", r[2]);
	}

	@Test
	public void datesScoresAndSortKeys() {
		Calendar cal = Calendar.getInstance();
		// Midnight with milliseconds cleared, so the Date equality checks can hold.
		cal.set(2015, Calendar.MARCH, 2, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date d = cal.getTime();
		assertEquals("2015-03-02", comFunction.getDateToString(d));
		assertEquals(d, comFunction.getStringToDate("2015-03-02"));
		// The time part is dropped, and text that is not a date gives null.
		assertEquals(d, comFunction.getStringToDate("2015-03-02 10:30:45"));
		assertNull(comFunction.getStringToDate("soon"));
		// getTodayTime3 is today's yyyyMMdd digits read as an int.
		assertEquals(Integer.parseInt(comFunction.getDateToString(new Date()).replace("-", "")), comFunction.getTodayTime3());
		assertEquals(4, comFunction.getTodayTime2().length());
		assertEquals(0, comFunction.outDate(new Date()));
		// outDate is 0 for today and -1 for getBeforeDate's result.
		assertEquals(-1, comFunction.outDate(comFunction.getBeforeDate(new Date())));
		assertEquals("100", comFunction.getIntScore("100.0"));
		// Scores are truncated rather than rounded, and the text "null" reads as 0.
		assertEquals("66", comFunction.getIntScore("66.7"));
		assertEquals("0", comFunction.getIntScore("null"));
		// The sort key keeps only the timestamp's digits; an empty time gives "0".
		assertEquals("20150312103045", comFunction.getStringSort("2015-03-12 10:30:45"));
		assertEquals("0", comFunction.getStringSort(""));
	}
}
