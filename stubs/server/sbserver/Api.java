/*
 * Answers each call the app makes by the first path segment in call(). Every call except login,
 * registration and send_modify_pwd_email first signs the caller in from the Basic Authorization
 * header, or from an open id bound at registration and sent as X-Platform and X-OpenId, with
 * X-Role "2". It then reads or changes the in-memory maps and answers ok() plus fields, or throws
 * Fail. A join added by trainee-exerciseseting is what current(), slots(), day(), exerciseDays()
 * and reports() read to place a program's exercises on dates. exercise-start opens a session whose
 * two ids the websocket side then names in frames(). When that connection closes, scored() turns
 * each session it fed into a type 1 notification, which trainee-notification returns. Long lists
 * are cut into pages by page(), using pagesize and pagenumber.
 */
package sbserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/**
 * The store and the logic of every call the app makes (see Server for the wire, the score rule and
 * the formats). Seeded from seed.json; everything else lives in memory. One lock: every entry point
 * is synchronized.
 * Program weeks in the seed: a week is a list of [dayNo, [[exerciseId, group, times], ...]], dayNo
 * 0 = Sunday .. 6 = Saturday. Week w (0-based) of a joined program covers startDay+7w .. startDay+7w+6,
 * and an exercise day falls on the date of that span whose weekday is dayNo. program-exercise answers
 * weekNo 1-based (R.array.weeks starts with an empty item) and dayNo as is (R.array.week_name2 starts
 * with Sunday). A program exercise id (programExerciseId) is "programId-week(0-based)-dayNo-index".
 */
public class Api {
	/** A failure: answered with this HTTP status and {"success":"0","Comment":message}. */
	public static class Fail extends RuntimeException {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}
	static class Join { String program, start, time, end = ""; }
	static class Ses { String id, scoreId, user, peid, ex, date, weight; int hits; final List<String> frames = new ArrayList<>(); }

	final Path photos;
	public final Map<String, JSONObject> users = new LinkedHashMap<>(), trainers = new LinkedHashMap<>(), programs = new LinkedHashMap<>(),
			exercises = new LinkedHashMap<>(), strengths = new LinkedHashMap<>();
	public final JSONObject seed;
	final Map<String, String> openIds = new HashMap<>(), bindings = new HashMap<>(), areaNames = new HashMap<>();
	final Map<String, List<Join>> joins = new HashMap<>();
	final Map<String, Ses> sessions = new LinkedHashMap<>();
	final List<JSONObject> notes = new ArrayList<>();
	/** The password e-mails sent, oldest first: {to, password, text}. */
	public final List<JSONObject> mails = new ArrayList<>();
	/** Push bindings (notifiPushUser bodies plus "user") and feedback (userSuggestion bodies). */
	public final List<JSONObject> pushes = new ArrayList<>(), suggestions = new ArrayList<>();
	private int next = 2000;
	private final Random rnd = new Random();

	Api(Path dir, Path photos) throws Exception {
		this.photos = photos;
		seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
		for (Map.Entry<String, Map<String, JSONObject>> e : Map.of("users", users, "trainers", trainers, "programs", programs, "exercises", exercises, "strengths", strengths).entrySet()) {
			JSONArray a = seed.getJSONArray(e.getKey());
			for (int i = 0; i < a.length(); i++) e.getValue().put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}
		JSONArray a = seed.getJSONArray("bindings");
		for (int i = 0; i < a.length(); i++) bindings.put(a.getJSONArray(i).getString(0) + "/" + a.getJSONArray(i).getString(1), a.getJSONArray(i).getString(2));
		a = seed.getJSONArray("promotions");
		for (int i = 0; i < a.length(); i++) notes.add(a.getJSONObject(i).put("uid", "").put("type", "3"));
		areas(seed.getJSONObject("area").getJSONArray("lang_cn"), "1");
		areas(seed.getJSONObject("area").getJSONArray("lang_en"), "2");
	}

	private void areas(JSONArray a, String lang) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			areaNames.put(lang + o.getString("code"), o.getString("name"));
			for (String k : new String[] { "provinces", "cities", "districts" }) if (o.has(k)) areas(o.getJSONArray(k), lang);
		}
	}

	/** The trainer's side of a binding: accepts a pending application (no app screen does this). */
	public synchronized void accept(String traineeId, String trainerId) throws Exception {
		bindings.put(traineeId + "/" + trainerId, "1");
		String n1 = L(trainers.get(trainerId), "Name", "1"), n2 = L(trainers.get(trainerId), "Name", "2");
		note(traineeId, "2", n1 + " 已通过你的申请", n2 + " accepted your application");
	}

	/** Tests: a program put in the store (seed form), and the user's current join "program startDay startTime" or null. */
	public synchronized void addProgram(JSONObject p) throws Exception { programs.put(p.getString("id"), p); }
	public synchronized String plan(String uid) { Join c = current(uid); return c == null ? null : c.program + " " + c.start + " " + c.time; }

	synchronized JSONObject call(String[] s, Map<String, String> q, JSONObject in, Headers h, String host) throws Exception {
		String act = s[0], arg = s.length > 1 ? s[1] : "", lang = "2".equals(q.getOrDefault("languages", q.get("language"))) ? "2" : "1";
		JSONObject me = act.equals("login") || act.equals("registration") || act.equals("send_modify_pwd_email") ? null : auth(h);
		String uid = me == null ? "" : me.getString("id");
		switch (act) {
		case "login": return login(in);
		case "registration": return registration(in);
		case "send_modify_pwd_email": {
			JSONObject u = byLogin(arg);
			if (u == null) throw new Fail(404, "No account with the e-mail " + arg);
			String pw = "pw" + (100000 + rnd.nextInt(900000));
			u.put("password", pw);
			mails.add(new JSONObject().put("to", arg).put("password", pw).put("text", "Your new password is " + pw));
			return ok();
		}
		case "modifyPassword":
			if (in.optString("password").isEmpty()) throw new Fail(400, "The new password is empty");
			me.put("password", in.getString("password"));
			return ok();
		case "logout": pushes.removeIf(p -> p.optString("user").equals(uid)); return ok();
		case "notifiPushUser":
			pushes.removeIf(p -> p.optString("channelId").equals(in.optString("channelId")));
			pushes.add(in.put("user", uid));
			return ok();
		case "userSuggestion": suggestions.add(in.put("user", uid)); return ok().put("Comment", lang.equals("1") ? "感谢您的反馈" : "Thank you for your feedback");
		case "member": return member(me, arg, lang);
		case "modifyUserInfo": return modifyUserInfo(me, in);
		case "modifySolroroWeight": me.put("solroroWeight", in.getString("solroroWeight")); return ok();
		case "querySystemResourceVersion": return resources(in, host);
		case "areaDataDicDownload": {
			JSONObject a = seed.getJSONObject("area");
			return ok().put("lang_cn", a.get("lang_cn")).put("lang_en", a.get("lang_en"));
		}
		case "trainee-notification": return notifications(uid, q.get("type"), q, lang);
		case "promotation-notification": return notifications("", "3", q, lang);
		case "message": {
			List<String> types = Arrays.asList(q.getOrDefault("types", "").split(","));
			JSONArray out = new JSONArray(), news = seed.getJSONArray("news");
			for (int i = 0; i < news.length(); i++) {
				JSONObject n = news.getJSONObject(i);
				if (types.contains(n.getString("type"))) out.put(new JSONObject().put("title", L(n, "title", lang)).put("content", L(n, "content", lang)));
			}
			return ok().put("messages", out);
		}
		case "exerciseStrength": {
			JSONArray out = new JSONArray();
			for (JSONObject x : strengths.values()) out.put(new JSONObject().put("id", x.get("id")).put("Name", L(x, "Name", lang)).put("comment", L(x, "comment", lang)));
			return ok().put("ExerciseStrengthes", out);
		}
		case "trainers": return trainers(uid, q, lang);
		case "trainee-trainer": return binding(uid, in);
		case "program": case "trainer-program": {
			String type = q.getOrDefault("type", "-1"), st = q.getOrDefault("exerciseStrength", ""), tr = q.getOrDefault("trainerId", "");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : programs.values()) {
				boolean pub = p.getInt("public") == 1;
				if (visible(uid, p) && !(type.equals("1") && pub) && !(type.equals("0") && !pub) && (st.isEmpty() || st.equals(p.getString("strengthId")))
						&& (tr.isEmpty() || tr.equals(p.getString("trainerId")))) l.add(program(uid, p, lang));
			}
			return act.equals("program") ? page(ok(), "program", l, q) : ok().put("programs", new JSONArray(l));
		}
		case "program-exercise": return programExercises(uid, q.getOrDefault("programId", ""), lang, host);
		case "trainee-exerciseseting": {
			JSONObject p = visibleProgram(uid, in.optString("programId"));
			LocalDate.parse(in.optString("startDay"));
			Join c = current(uid);
			if (c != null && !c.program.equals(p.getString("id")) && in.optInt("checkCurrProgram") == 1)
				return ok().put("success", "2").put("Comment", "Replace the current program " + L(programs.get(c.program), "Name", lang) + "?");
			if (c != null) c.end = LocalDate.now().toString();
			Join j = new Join();
			j.program = p.getString("id"); j.start = in.getString("startDay"); j.time = in.optString("startTime");
			joins.computeIfAbsent(uid, k -> new ArrayList<>()).add(j);
			return ok();
		}
		case "modifyExerciseTime": currentOf(uid, in).time = in.optString("startTime"); return ok();
		case "traineeCancelProgram": currentOf(uid, in).end = LocalDate.now().toString(); return ok();
		case "trainee-exercisesOfCurrProgramByDate": return day(uid, LocalDate.parse(q.getOrDefault("currDate", "")), lang, host);
		case "trainee-exerciseday": return exerciseDays(me);
		case "trainee-programprocess": return reports(uid, lang);
		case "exercisePreviewImage": {
			JSONObject x = exercises.get(q.getOrDefault("exerciseId", ""));
			if (x == null) throw new Fail(404, "No such exercise");
			return ok().put("exerciseId", x.get("id")).put("exerciseImage", x.get("image"));
		}
		case "exercise-start": {
			Ses x = new Ses();
			x.user = uid; x.date = LocalDate.parse(in.optString("exerciseDate")).toString(); x.weight = in.optString("weight");
			x.peid = in.optString("programExerciseId");
			x.ex = in.has("customExerciseId") ? in.getString("customExerciseId") : exOf(x.peid);
			if (x.ex == null || !exercises.containsKey(x.ex)) throw new Fail(404, "No such exercise");
			x.id = "i" + id(); x.scoreId = "s" + id();
			sessions.put(x.id, x);
			return ok().put("initDataId", x.id).put("scoreDataId", x.scoreId);
		}
		default: throw new Fail(404, "No such call: " + act);
		}
	}

	// ---- websocket side ----

	/** One text frame of appBleService: "initDataId|scoreDataId|f1;f2;..." (each frame its bytes, comma-separated). */
	synchronized void frames(String msg, Set<Ses> touched) {
		String[] p = msg.split("\\|", 3);
		Ses s = sessions.get(p[0]);
		if (s == null || p.length < 3 || !s.scoreId.equals(p[1])) return;
		for (String f : p[2].split(";")) {
			s.frames.add(f);
			if (f.matches(".*[1-9].*")) s.hits++;
		}
		touched.add(s);
	}

	/** The connection closed: each session it fed gets a score notification (type 1). */
	synchronized void scored(Set<Ses> touched) throws Exception {
		for (Ses s : touched) {
			JSONObject x = exercises.get(s.ex);
			note(s.user, "1", "训练“" + L(x, "Name", "1") + "”得分 " + score(s), "Exercise \"" + L(x, "Name", "2") + "\" scored " + score(s));
		}
	}

	static int score(Ses s) { return Math.min(100, s.hits); }

	// ---- accounts ----

	private JSONObject auth(Headers h) throws Exception {
		String a = h.getFirst("Authorization"), oid = h.getFirst("X-OpenId");
		if (a == null || !a.startsWith("Basic ")) throw new Fail(401, "Not signed in");
		String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), "UTF-8");
		String pw = s.substring(s.indexOf(':') + 1);
		JSONObject u = byLogin(s.substring(0, s.indexOf(':')));
		if (u == null || !"2".equals(h.getFirst("X-Role"))
				|| !(!pw.isEmpty() && pw.equals(u.optString("password")) || oid != null && u.getString("id").equals(openIds.get(h.getFirst("X-Platform") + ":" + oid))))
			throw new Fail(401, "Wrong account or password");
		return u;
	}

	private JSONObject byLogin(String email) {
		for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private JSONObject login(JSONObject in) throws Exception {
		JSONObject u;
		if (!"2".equals(in.optString("role"))) throw new Fail(401, "Only trainees sign in here");
		if (in.has("openId")) {
			String id = openIds.get(in.optString("platform") + ":" + in.optString("openId"));
			if (id == null) return ok().put("success", "2");   // unknown open id: the app goes on to registration
			u = users.get(id);
		} else {
			u = byLogin(in.optString("email"));
			if (u == null || in.optString("password").isEmpty() || !in.optString("password").equals(u.optString("password")))
				throw new Fail(401, "Wrong e-mail or password");
		}
		return ok().put("userId", u.get("id")).put("userLoginId", u.get("email")).put("nickName", u.get("nickName"))
				.put("headPhoto", u.get("headPhoto")).put("solroroWeight", u.get("solroroWeight"));
	}

	private JSONObject registration(JSONObject in) throws Exception {
		String email = in.optString("email").trim(), key = in.optString("platform") + ":" + in.optString("openId");
		if (email.isEmpty() || in.optString("password").isEmpty()) throw new Fail(400, "E-mail and password are needed");
		if (byLogin(email) != null) throw new Fail(400, "The e-mail " + email + " is already registered");
		if (in.has("openId") && openIds.containsKey(key)) throw new Fail(400, "This account is already registered");
		JSONObject u = new JSONObject().put("id", "" + id()).put("email", email).put("headPhoto", "").put("solroroWeight", "").put("Telephone", "").put("comments", "");
		for (String k : new String[] { "password", "nickName", "Sex", "weight", "height", "birthDate" }) u.put(k, in.optString(k));
		users.put(u.getString("id"), u);
		if (in.has("openId")) openIds.put(key, u.getString("id"));
		return ok().put("userId", u.get("id")).put("nickName", u.get("nickName")).put("userLoginId", email);
	}

	private JSONObject member(JSONObject me, String id, String lang) throws Exception {
		JSONObject t = trainers.get(id);
		if (t != null)
			return ok().put("name", L(t, "Name", lang)).put("Sex", t.get("Sex")).put("Telephone", t.get("Telephone"))
					.put("comments", L(t, "comments", lang)).put("headPhoto", t.get("headPhoto")).put("coordinate", t.get("coordinate"));
		if (!id.equals(me.getString("id"))) throw new Fail(404, "No such member");
		JSONObject o = ok();
		for (String k : new String[] { "nickName", "Sex", "Telephone", "height", "weight", "birthDate", "headPhoto", "comments" }) o.put(k, me.optString(k));
		return o;
	}

	private JSONObject modifyUserInfo(JSONObject me, JSONObject in) throws Exception {
		for (String k : new String[] { "nickName", "Sex", "Telephone", "height", "weight", "comments", "birthDate" }) if (in.has(k)) me.put(k, in.getString(k));
		String ph = in.optString("headPhoto");
		if (ph.startsWith("data:")) {   // data:image/jpeg;base64,...
			String name = "photos/u" + me.getString("id") + "_" + id() + ".jpg";
			Files.createDirectories(photos.resolve("photos"));
			Files.write(photos.resolve(name), Base64.getMimeDecoder().decode(ph.substring(ph.indexOf(',') + 1)));
			me.put("headPhoto", name);
		}
		return ok().put("headPhoto", me.get("headPhoto"));
	}

	// ---- trainers ----

	private String status(String uid, String tid) { return bindings.getOrDefault(uid + "/" + tid, "2"); }  // 0 pending, 1 bound, 2 none

	private JSONObject trainers(String uid, Map<String, String> q, String lang) throws Exception {
		double[] at = coord(q.get("traineeCoord"));
		String name = q.getOrDefault("name", "").trim().toLowerCase();
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject t : trainers.values()) {
			String st = status(uid, t.getString("id"));
			if ("private".equals(q.get("type")) && st.equals("2")) continue;
			if (!(match(q, "countryCode", t, "country") && match(q, "province", t, "province") && match(q, "city", t, "city") && match(q, "district", t, "district"))) continue;
			if (!(L(t, "Name", "1") + "|" + L(t, "Name", "2")).toLowerCase().contains(name)) continue;
			double[] c = coord(t.getString("coordinate"));
			String d = at == null || c == null ? "99999.9" : String.format(Locale.ROOT, "%.1f", km(at, c));
			l.add(new JSONObject().put("trainerId", t.get("id")).put("Name", L(t, "Name", lang)).put("Sex", t.get("Sex"))
					.put("countryName", area(lang, t, "country")).put("provinceName", area(lang, t, "province")).put("cityName", area(lang, t, "city"))
					.put("areaName", area(lang, t, "district")).put("status", st).put("distance", d).put("headPhoto", t.get("headPhoto"))
					.put("coordinate", t.get("coordinate")));
		}
		Comparator<JSONObject> by = "2".equals(q.get("orderType")) ? Comparator.comparingDouble(o -> Double.parseDouble(o.optString("distance")))
				: Comparator.comparing(o -> o.optString("Name"));
		l.sort(by);
		return page(ok(), "trainers", l, q);
	}

	private static boolean match(Map<String, String> q, String k, JSONObject t, String f) {
		return q.getOrDefault(k, "").isEmpty() || q.get(k).equals(t.optString(f));
	}

	private String area(String lang, JSONObject t, String f) { return areaNames.getOrDefault(lang + t.optString(f), ""); }

	private static double[] coord(String s) {
		try {
			String[] p = s.split(",");
			return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
		} catch (Exception e) {
			return null;
		}
	}

	private static double km(double[] a, double[] b) {   // great-circle distance
		double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]), df = f2 - f1, dl = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private JSONObject binding(String uid, JSONObject in) throws Exception {
		String tid = in.optString("trainerId"), k = uid + "/" + tid, st = status(uid, tid);
		if (!trainers.containsKey(tid)) throw new Fail(404, "No such trainer");
		if (in.optString("operate").equals("1")) {
			if (!st.equals("2")) throw new Fail(400, st.equals("0") ? "You have already applied" : "This is already your trainer");
			bindings.put(k, "0");
		} else {
			if (st.equals("2")) throw new Fail(400, "This is not your trainer");
			bindings.remove(k);
		}
		return ok();
	}

	// ---- programs ----

	private boolean visible(String uid, JSONObject p) throws Exception {
		return p.getInt("public") == 1 || status(uid, p.getString("trainerId")).equals("1");
	}

	private JSONObject visibleProgram(String uid, String id) throws Exception {
		JSONObject p = programs.get(id);
		if (p == null || !visible(uid, p)) throw new Fail(404, "No such program");
		return p;
	}

	private JSONObject program(String uid, JSONObject p, String lang) throws Exception {
		Join c = current(uid);
		JSONObject s = strengths.get(p.getString("strengthId"));
		return new JSONObject().put("programId", p.get("id")).put("Name", L(p, "Name", lang)).put("trainerId", p.get("trainerId"))
				.put("trainerName", L(trainers.get(p.getString("trainerId")), "Name", lang)).put("Weeks", "" + p.getJSONArray("weeks").length())
				.put("exerciseStrengthId", s.get("id")).put("exerciseStrength", L(s, "Name", lang)).put("gender", p.get("gender"))
				.put("flag", c != null && c.program.equals(p.getString("id")) ? "1" : "0");
	}

	private JSONObject exercise(String id, String lang, String host) throws Exception {
		JSONObject x = exercises.get(id), o = new JSONObject().put("exerciseId", id).put("language", lang).put("createdTime", x.get("createdTime"))
				.put("category", x.get("category")).put("videoUrl", abs(host, x.getString("video"))).put("exerciseImage", x.get("image"));
		for (String k : new String[] { "Name", "func", "proced", "note", "comment" }) o.put(k, L(x, k, lang));
		return o;
	}

	private JSONObject programExercises(String uid, String id, String lang, String host) throws Exception {
		JSONObject p = visibleProgram(uid, id), s = strengths.get(p.getString("strengthId"));
		JSONArray weeks = p.getJSONArray("weeks"), out = new JSONArray();
		for (int w = 0; w < weeks.length(); w++) {
			JSONArray days = weeks.getJSONArray(w), wo = new JSONArray();
			for (int d = 0; d < days.length(); d++) {
				JSONArray ex = days.getJSONArray(d).getJSONArray(1), eo = new JSONArray();
				for (int i = 0; i < ex.length(); i++) eo.put(exercise(ex.getJSONArray(i).getString(0), lang, host));
				wo.put(new JSONObject().put("dayNo", days.getJSONArray(d).getString(0)).put("Exercises", eo));
			}
			out.put(new JSONObject().put("weekNo", "" + (w + 1)).put("weekExercise", wo));
		}
		return ok().put("strengthImage", s.get("image")).put("strengthId", s.get("id")).put("strengthName", L(s, "Name", lang))
				.put("strengthComment", L(s, "comment", lang)).put("exercises", out);
	}

	private List<Join> joins(String uid) { return joins.getOrDefault(uid, List.of()); }

	private Join current(String uid) {
		for (Join j : joins(uid)) if (j.end.isEmpty()) return j;
		return null;
	}

	private Join currentOf(String uid, JSONObject in) {
		Join c = current(uid);
		if (c == null || !c.program.equals(in.optString("programId"))) throw new Fail(404, "This is not your current program");
		return c;
	}

	/** The exercises planned on day d under join j: {programExerciseId, exerciseId, group, times}. */
	private List<String[]> slots(Join j, LocalDate d) throws Exception {
		List<String[]> r = new ArrayList<>();
		long off = ChronoUnit.DAYS.between(LocalDate.parse(j.start), d);
		JSONArray weeks = programs.get(j.program).getJSONArray("weeks");
		if (off < 0 || off >= weeks.length() * 7L || !j.end.isEmpty() && d.isAfter(LocalDate.parse(j.end))) return r;
		int w = (int) (off / 7), wd = d.getDayOfWeek().getValue() % 7;
		JSONArray days = weeks.getJSONArray(w);
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONArray(i).getInt(0) != wd) continue;
			JSONArray ex = days.getJSONArray(i).getJSONArray(1);
			for (int k = 0; k < ex.length(); k++)
				r.add(new String[] { j.program + "-" + w + "-" + wd + "-" + k, ex.getJSONArray(k).getString(0), ex.getJSONArray(k).getString(1), ex.getJSONArray(k).getString(2) });
		}
		return r;
	}

	private String exOf(String peid) {
		try {
			String[] p = peid.split("-");
			JSONArray days = programs.get(p[0]).getJSONArray("weeks").getJSONArray(Integer.parseInt(p[1]));
			for (int i = 0; i < days.length(); i++)
				if (days.getJSONArray(i).getString(0).equals(p[2])) return days.getJSONArray(i).getJSONArray(1).getJSONArray(Integer.parseInt(p[3])).getString(0);
		} catch (Exception e) {}
		return null;
	}

	private JSONObject day(String uid, LocalDate d, String lang, String host) throws Exception {
		Join c = current(uid);
		List<String[]> sl = c == null ? List.of() : slots(c, d);
		if (sl.isEmpty()) return ok().put("success", "2");   // no plan that day
		JSONArray out = new JSONArray();
		int done = 0;
		for (String[] x : sl) {
			int score = -1;
			for (Ses s : sessions.values()) if (s.user.equals(uid) && s.peid.equals(x[0]) && s.date.equals(d.toString())) score = Math.max(score, score(s));
			if (score >= 0) done++;
			out.put(exercise(x[1], lang, host).put("programExerciseId", x[0]).put("group", x[2]).put("times", x[3])
					.put("isFinish", score >= 0 ? "1" : "0").put("score", "" + Math.max(score, 0)));
		}
		return ok().put("finishPer", "" + done * 100 / sl.size()).put("exercises", out);
	}

	private JSONObject exerciseDays(JSONObject me) throws Exception {
		String uid = me.getString("id");
		TreeMap<String, List<Ses>> days = new TreeMap<>();
		Join c = current(uid);
		if (c != null)
			for (LocalDate d = LocalDate.parse(c.start), e = d.plusWeeks(programs.get(c.program).getJSONArray("weeks").length()); d.isBefore(e); d = d.plusDays(1))
				if (!slots(c, d).isEmpty()) days.put(d.toString(), new ArrayList<>());
		for (Ses s : sessions.values()) if (s.user.equals(uid)) days.computeIfAbsent(s.date, k -> new ArrayList<>()).add(s);
		JSONArray out = new JSONArray();
		for (Map.Entry<String, List<Ses>> e : days.entrySet()) {
			List<Ses> l = e.getValue();
			out.put(new JSONObject().put("exerciseDate", e.getKey()).put("avgScore", "" + avg(l))
					.put("solroroWeight", l.isEmpty() ? me.optString("solroroWeight") : l.get(l.size() - 1).weight));
		}
		return ok().put("ExerciseDays", out);
	}

	private static int avg(List<Ses> l) {
		int t = 0;
		for (Ses s : l) t += score(s);
		return l.isEmpty() ? 0 : t / l.size();
	}

	/** Every program joined, newest first; exerciseDates is "date:averageScore,..." of its sessions. */
	private JSONObject reports(String uid, String lang) throws Exception {
		JSONArray out = new JSONArray();
		List<Join> js = joins(uid);
		for (int i = js.size() - 1; i >= 0; i--) {
			Join j = js.get(i);
			JSONArray weeks = programs.get(j.program).getJSONArray("weeks");
			int total = 0;
			for (int w = 0; w < weeks.length(); w++) for (int d = 0; d < weeks.getJSONArray(w).length(); d++) total += weeks.getJSONArray(w).getJSONArray(d).getJSONArray(1).length();
			Set<String> done = new HashSet<>();
			TreeMap<String, List<Ses>> byDate = new TreeMap<>();
			for (Ses s : sessions.values())
				if (s.user.equals(uid) && s.peid.startsWith(j.program + "-") && s.date.compareTo(j.start) >= 0 && (j.end.isEmpty() || s.date.compareTo(j.end) <= 0)) {
					done.add(s.peid);
					byDate.computeIfAbsent(s.date, k -> new ArrayList<>()).add(s);
				}
			StringBuilder dates = new StringBuilder();
			for (Map.Entry<String, List<Ses>> e : byDate.entrySet()) dates.append(dates.length() > 0 ? "," : "").append(e.getKey()).append(':').append(avg(e.getValue()));
			out.put(new JSONObject().put("programId", j.program).put("programName", L(programs.get(j.program), "Name", lang)).put("beginDate", j.start)
					.put("thurDate", j.end).put("finishPer", "" + (total == 0 ? 0 : done.size() * 100 / total)).put("exerciseDates", dates.toString()));
		}
		return ok().put("programs", out);
	}

	// ---- notifications, resources ----

	public synchronized void note(String uid, String type, String cn, String en) throws Exception {
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		notes.add(new JSONObject().put("notifiId", "n" + id()).put("uid", uid).put("type", type).put("time", now).put("content", new JSONObject().put("1", cn).put("2", en)));
	}

	private JSONObject notifications(String uid, String type, Map<String, String> q, String lang) throws Exception {
		String since = q.getOrDefault("lastNotifiTime", "");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject n : notes)
			if (n.getString("uid").equals(uid) && n.getString("type").equals(type) && n.getString("time").compareTo(since) > 0)
				l.add(new JSONObject().put("notifiId", n.get("notifiId")).put("notifiContent", L(n, "content", lang)).put("notifiTime", n.get("time")));
		l.sort(Comparator.comparing((JSONObject o) -> o.optString("notifiTime")));   // oldest first: each fetch goes on where the last stopped
		return page(ok(), "Notifications", l, q);
	}

	/** Every resource, each with isNotEqual "1" when the app sent no such one or another version. */
	private JSONObject resources(JSONObject in, String host) throws Exception {
		Map<String, String> have = new HashMap<>();
		JSONArray sent = in.optJSONArray("resources"), all = new JSONArray(seed.getJSONArray("resources").toString()), out = new JSONArray();
		for (int i = 0; sent != null && i < sent.length(); i++) have.put(sent.getJSONObject(i).optString("type") + "/" + sent.getJSONObject(i).optString("resourceId"), sent.getJSONObject(i).optString("versionNo"));
		for (JSONObject x : exercises.values()) all.put(new JSONObject().put("type", "2").put("resourceId", x.get("id")).put("versionNo", x.get("versionNo")).put("resourceUrl", x.get("video")));
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			r.put("resourceUrl", abs(host, r.getString("resourceUrl")));
			out.put(r.put("isNotEqual", r.getString("versionNo").equals(have.get(r.getString("type") + "/" + r.getString("resourceId"))) ? "0" : "1"));
		}
		return ok().put("notEqualResources", out);
	}

	// ---- helpers ----

	private int id() { return ++next; }

	static JSONObject ok() throws Exception { return new JSONObject().put("success", "1").put("Comment", ""); }

	/** A seed field in the asked language: {"1": Chinese, "2": English}, or a plain value. */
	static String L(JSONObject o, String k, String lang) {
		Object v = o.opt(k);
		return v instanceof JSONObject ? ((JSONObject) v).optString(lang) : v == null ? "" : v.toString();
	}

	/** Video, APK and page addresses go out whole (the app keeps and opens them as they are); images stay relative. */
	private static String abs(String host, String path) { return path.isEmpty() ? "" : "http://" + host + "/" + path; }

	private static JSONObject page(JSONObject out, String key, List<JSONObject> all, Map<String, String> q) throws Exception {
		int size = Integer.parseInt(q.getOrDefault("pagesize", "10")), n = Integer.parseInt(q.getOrDefault("pagenumber", "1"));
		return out.put(key, new JSONArray(all.subList(Math.min(all.size(), (n - 1) * size), Math.min(all.size(), n * size)))).put("pagecount", (all.size() + size - 1) / size);
	}
}
