// 应用服务端的替身（a stand-in for the app's server）：在一个 127.0.0.1 端口上应答接口、文件、升级和网页四个主机，
// 状态只在内存中，启动时由 stubs/seed.json 初始化（可用系统属性 bus.stub.seed 指定别的文件）。
package bus.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {
	static final String[] USER_KEYS = {"ID", "UserName", "RealName", "NickName", "Face", "Sex", "Sign", "Birthday",
			"Mobile", "Email", "QQ", "Address", "AreaCode", "AreaName", "Intro", "Intime"};
	static final String[] STU_KEYS = {"ID", "GMobile", "StuNumber", "Name", "Sex", "Birthday", "NickName", "SchID", "ClassID", "TermID"};
	static final String[] CLASS_KEYS = {"TermID", "ClassID", "ClassName", "SchID", "ModelID", "MaxSms", "SentSms"};
	static final String[] POST_KEYS = {"ID", "UserID", "ChildName", "SchID", "SchName", "ClassID", "ClassName", "Blog", "Good", "Images", "Intime"};
	static final String[] KIT_KEYS = {"ID", "Title", "Biref", "Img", "Url", "Intime"};
	static final String[] MSG_KEYS = {"ID", "MType", "Title", "Text", "IsSms", "SenderID", "SenderName", "SenderNick", "SenderAccount", "Stus", "SendTime"};
	static final String[] FILE_KEYS = {"FID", "Type", "Ext", "FileName", "Duration", "Caption", "AlbumID", "Length", "Size", "State", "Uptime"};
	static final String[] CLOCK_KEYS = {"StudentID", "Name", "Date", "Enter", "Leave"};
	static final String[] REC_KEYS = {"StudentID", "OID", "PageID", "Values"};
	static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/** 失败应答：Status 0，Data 为提示文字 */
	static class Fail extends RuntimeException {
		Fail(String msg) { super(msg); }
	}

	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	final ExecutorService pool = Executors.newCachedThreadPool();
	final HttpServer http;
	final String base;
	JsonObject school, apk;
	List<JsonObject> users, classes, students, models, files, kits, posts;
	final List<JsonObject> clocks = new ArrayList<>(), msgs = new ArrayList<>(), feedbacks = new ArrayList<>();
	final Map<String, JsonObject> records = new LinkedHashMap<>();
	final Map<String, Integer> keys = new HashMap<>();
	final Map<String, byte[]> blobs = new HashMap<>();
	byte[] png, apkBytes;
	int msgId = 0;

	/** 在 127.0.0.1 的给定端口（0 为任一空闲端口）上启动 */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		String seed = Files.readString(Paths.get(System.getProperty("bus.stub.seed", "stubs/seed.json")));
		load(JsonParser.parseString(seed).getAsJsonObject());
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** 形如 http://127.0.0.1:PORT/，四个主机都指向它 */
	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	// ---------- 种子数据 ----------

	void load(JsonObject seed) {
		Base64.Decoder b64 = Base64.getDecoder();
		png = b64.decode(seed.get("Png").getAsString());
		byte[] video = b64.decode(seed.get("Video").getAsString());
		school = seed.getAsJsonObject("School");
		apk = seed.getAsJsonObject("Apk");
		apkBytes = b64.decode(apk.get("Bytes").getAsString());
		users = list(seed, "Users");
		for (JsonObject u : users)
			for (String k : USER_KEYS)
				if (!u.has(k)) u.addProperty(k, k.equals("Birthday") || k.equals("Intime") ? "2015-09-01T00:00:00" : "");
		classes = list(seed, "Classes");
		for (JsonObject c : classes) c.addProperty("Month", month());
		students = list(seed, "Students");
		models = list(seed, "Models");
		for (JsonObject m : models)
			for (JsonElement p : m.getAsJsonArray("Pages"))
				blobs.put(s(p.getAsJsonObject(), "BackImage").toUpperCase(), png);
		for (JsonObject r : list(seed, "Records")) {
			r.addProperty("Time", now());
			records.put(i(r, "StudentID") + ":" + i(r, "OID"), r);
		}
		files = list(seed, "Files");
		for (JsonObject f : files) {
			store(f, i(f, "Type") == 0 ? png : video);
			f.addProperty("Uptime", ago(f));
			f.addProperty("AlbumID", 0);
			f.addProperty("Size", i(f, "Type") == 0 ? 16 << 16 | 16 : 0);
			f.addProperty("State", 1);
		}
		for (JsonElement e : seed.getAsJsonArray("Clocks")) {
			JsonObject c = e.getAsJsonObject();
			JsonArray enter = c.getAsJsonArray("Enter"), leave = c.getAsJsonArray("Leave");
			for (int d = 0; d < enter.size(); d++)
				if (!enter.get(d).getAsString().isEmpty())
					clocks.add(o("StudentID", s(c, "StudentID"), "Name", s(student(i(c, "StudentID")), "Name"),
							"Date", LocalDate.now().minusDays(d).toString(), "Enter", enter.get(d).getAsString(), "Leave", leave.get(d).getAsString()));
		}
		kits = list(seed, "Kits");
		for (JsonObject k : kits) {
			k.addProperty("Intime", ago(k).replace('T', ' '));
			k.addProperty("Url", base + "Parenting/Page?id=" + i(k, "ID"));
			String img = "kit" + i(k, "ID") + "cover.png";
			blobs.put(img.toUpperCase(), png);
			k.addProperty("Img", fileUrl(img));
		}
		posts = list(seed, "Posts");
		for (JsonObject p : posts) {
			JsonArray urls = new JsonArray();
			for (JsonElement n : p.getAsJsonArray("Images")) urls.add(fileUrl(n.getAsString()));
			p.addProperty("Images", gson.toJson(urls));
			p.addProperty("Intime", ago(p));
			post(p, one(classes, c -> s(c, "ClassID").equals(s(p, "ClassID"))));
		}
	}

	static List<JsonObject> list(JsonObject seed, String name) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray(name)) r.add(e.getAsJsonObject());
		return r;
	}

	/** 种子里的 DaysAgo 换成时间 */
	static String ago(JsonObject o) {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusDays(o.remove("DaysAgo").getAsInt()).format(TF);
	}

	/** 存文件字节；视频另存一张同名 JPG 缩略图 */
	void store(JsonObject f, byte[] b) {
		blobs.put((s(f, "FID") + s(f, "Ext")).toUpperCase(), b);
		if (i(f, "Type") != 0) blobs.put((s(f, "FID") + ".JPG").toUpperCase(), png);
		f.addProperty("Length", b.length);
	}

	void post(JsonObject p, JsonObject c) {
		p.addProperty("SchID", s(school, "SchID"));
		p.addProperty("SchName", s(school, "SchName"));
		p.addProperty("ClassName", s(c, "ClassName"));
	}

	// ---------- HTTP ----------

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> a = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				a.putAll(form(new String(body, StandardCharsets.UTF_8)));
			String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
			synchronized (this) {
				route(ex, p, a, body);
			}
		} finally {
			ex.close();
		}
	}

	void route(HttpExchange ex, String[] p, Map<String, String> a, byte[] body) throws IOException {
		String g = p[0].toLowerCase(), path = p.length == 2 ? p[0] + "/" + p[1] : "";
		if (p.length == 4 && (g.equals("afiles") || g.equals("material") && p[1].equalsIgnoreCase("page"))) {
			String name = p[3].toUpperCase();
			byte[] b = name.startsWith(p[2].toUpperCase()) ? blobs.get(name) : null;
			send(ex, b == null ? 404 : 200, "application/octet-stream", b == null ? new byte[0] : b);
		} else if (p.length == 2 && g.equals("apk")) {
			boolean ok = p[1].equalsIgnoreCase("bus" + i(apk, "num") + ".apk");
			send(ex, ok ? 200 : 404, "application/vnd.android.package-archive", ok ? apkBytes : new byte[0]);
		} else if (path.equals("Parenting/Page") || path.equals("TPlan/List") || path.equals("TPlan/Issue")) {
			send(ex, 200, "text/html; charset=utf-8", page(path, a).getBytes(StandardCharsets.UTF_8));
		} else if (p.length == 2) {
			JsonObject r = new JsonObject();
			try {
				JsonElement data = gson.toJsonTree(api(path, a, body));
				r.addProperty("Status", 1);
				r.add("Data", data);
			} catch (Fail f) {
				r.addProperty("Status", 0);
				r.addProperty("Data", f.getMessage());
			} catch (RuntimeException e) {
				r.addProperty("Status", 0);
				r.addProperty("Data", "请求有误：" + e);
			}
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	static Map<String, String> form(String q) {
		Map<String, String> r = new HashMap<>();
		if (q != null)
			for (String kv : q.split("&")) {
				if (kv.isEmpty()) continue;
				int e = kv.indexOf('=');
				r.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
			}
		return r;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// ---------- 接口 ----------

	Object api(String name, Map<String, String> a, byte[] body) {
		switch (name) {
			case "User/UserLogin" -> {
				JsonObject u = one(users, x -> s(x, "UserName").equals(a.get("uname")) && !s(x, "Role").equals("teacher"));
				if (u == null || !s(u, "Pwd").equals(a.get("pwd"))) throw new Fail("用户名或密码错误");
				return login(u);
			}
			case "User/TeacherActiveByCode" -> {
				return s(school, "Code").equals(a.get("code")) ? classList(i(school, "SchID")) : "";
			}
			case "User/TeacherLogin" -> {
				JsonObject c = one(classes, x -> i(x, "ClassID") == num(a, "claid"));
				if (c == null) throw new Fail("班级不存在");
				JsonObject t = user(i(c, "TeacherID"));
				if (!s(t, "Pwd").equals(a.get("pwd"))) throw new Fail("密码错误");
				return login(t);
			}
			default -> { }
		}
		final Integer uid = keys.get(a.get("APISE"));
		if (uid == null) throw new Fail("登录已失效，请重新登录");
		final JsonObject me = user(uid);
		final boolean teacher = s(me, "Role").equals("teacher");
		final JsonObject myClass = teacher ? one(classes, c -> i(c, "TeacherID") == uid) : null;
		final String since = stamp(a.get("lastTime"));
		switch (name) {
			case "User/GetInfo" -> {
				return pick(me, USER_KEYS);
			}
			case "User/Edit" -> {
				copy(a, me, "nickname", "NickName", "realname", "RealName", "areacode", "AreaCode", "areaname", "AreaName",
						"address", "Address", "mobile", "Mobile", "email", "Email", "qq", "QQ", "msn", "Msn", "face", "Face",
						"sign", "Sign", "intro", "Intro");
				if (a.containsKey("bog")) me.addProperty("Sex", num(a, "bog"));
				if (a.containsKey("birth")) me.addProperty("Birthday", stamp(a.get("birth")));
				return 1;
			}
			case "User/ModifyPassword" -> {
				if (!s(me, "Pwd").equals(a.get("oldpwd"))) throw new Fail("原密码不正确");
				me.addProperty("Pwd", a.get("newpwd"));
				return 1;
			}
			case "User/FeedBack" -> {
				feedbacks.add(o("UserID", uid, "Client", a.get("client"), "Title", a.get("title"), "Text", a.get("text"), "Time", now()));
				return feedbacks.size();
			}
			case "User/GetContacts" -> {
				JsonArray r = new JsonArray();
				if (teacher) {
					for (JsonObject st : students)
						if (i(st, "TermID") == i(myClass, "TermID")) r.add(contact(user(i(st, "ParentID")), 3, st));
				} else {
					for (JsonObject st : students)
						if (i(st, "ParentID") == uid) r.add(contact(user(i(classOf(st), "TeacherID")), 2, st));
					r.add(contact(user(i(school, "PrincipalID")), 1, null));
				}
				return r;
			}
			case "User/GetNewAPK" -> {
				return pick(apk, "num", "ver", "text");
			}
			case "Student/GetList" -> {
				// 家长总是得到自己的孩子；老师得到该学期班级的学生
				int term = teacher ? a.containsKey("termid") ? num(a, "termid") : i(myClass, "TermID") : 0;
				return all(students, st -> teacher ? i(st, "TermID") == term : i(st, "ParentID") == uid, STU_KEYS);
			}
			case "Student/Edit" -> {
				JsonObject st = student(num(a, "id"));
				if (st == null) throw new Fail("学生不存在");
				copy(a, st, "mobile", "GMobile", "snum", "StuNumber", "cname", "Name", "nick", "NickName");
				for (String[] k : new String[][]{{"bog", "Sex"}, {"schid", "SchID"}, {"classid", "ClassID"}, {"termid", "TermID"}})
					if (a.containsKey(k[0])) st.addProperty(k[1], num(a, k[0]));
				if (a.containsKey("birth")) st.addProperty("Birthday", stamp(a.get("birth")));
				return 1;
			}
			case "Student/TermClocks" -> {
				int term = num(a, "termid");
				String day = a.getOrDefault("date", "").isEmpty() ? LocalDate.now().toString() : a.get("date");
				return all(clocks, c -> c.get("Date").getAsString().equals(day) && i(student(i(c, "StudentID")), "TermID") == term, CLOCK_KEYS);
			}
			case "Student/ChildClocks" -> {
				String stu = a.get("stuid"), from = LocalDate.now().minusDays(7).toString();
				return all(clocks, c -> s(c, "StudentID").equals(stu) && s(c, "Date").compareTo(from) >= 0, CLOCK_KEYS);
			}
			case "Class/GetList" -> {
				return classList(num(a, "schid"));
			}
			case "MBlog/GetList" -> {
				List<String> cls = new ArrayList<>();
				if (teacher) cls.add(s(myClass, "ClassID"));
				for (JsonObject st : students) if (i(st, "ParentID") == uid) cls.add(s(st, "ClassID"));
				return newest(posts, p -> cls.contains(s(p, "ClassID")) && stamp(s(p, "Intime")).compareTo(since) >= 0, a, POST_KEYS);
			}
			case "MBlog/UploadImage" -> {
				String img = UUID.randomUUID().toString().replace("-", "") + ".jpg";
				blobs.put(img.toUpperCase(), body);
				return fileUrl(img);
			}
			case "MBlog/Issue" -> {
				JsonObject st = teacher ? null : one(students, x -> i(x, "ParentID") == uid);
				JsonObject c = teacher ? myClass : st == null ? null : classOf(st);
				if (c == null) throw new Fail("没有可发布的班级");
				JsonArray imgs = new JsonArray();
				for (String u : a.getOrDefault("images", "").split("\\|")) if (!u.isEmpty()) imgs.add(u);
				int id = 1;
				for (JsonObject p : posts) id = Math.max(id, i(p, "ID") + 1);
				JsonObject p = o("ID", id, "UserID", String.valueOf(uid), "ChildName", teacher ? s(me, "RealName") : s(st, "Name"),
						"ClassID", s(c, "ClassID"), "Blog", a.get("blog"), "Good", 0, "Images", gson.toJson(imgs),
						"Intime", now(), "Likes", new JsonArray());
				post(p, c);
				posts.add(p);
				return id;
			}
			case "MBlog/Good" -> {
				JsonObject p = one(posts, x -> i(x, "ID") == num(a, "bid"));
				if (p == null) throw new Fail("该条圈子不存在");
				if (p.getAsJsonArray("Likes").contains(new JsonPrimitive(uid))) return 0;
				p.getAsJsonArray("Likes").add(uid);
				p.addProperty("Good", i(p, "Good") + 1);
				return 1;
			}
			case "Parenting/GetList" -> {
				return newest(kits, k -> stamp(s(k, "Intime")).compareTo(since) >= 0, a, KIT_KEYS);
			}
			case "Msg/ClassSmsBlance" -> {
				return pick(month(classById(num(a, "claid"))), "MonthMax", "MonthSent", "MaxSms", "SentSms");
			}
			case "Msg/Send" -> {
				JsonObject c = month(classById(num(a, "claid")));
				String text = a.getOrDefault("text", "");
				boolean sms = "1".equals(a.get("sms"));
				List<Integer> to = new ArrayList<>();
				for (String u : a.getOrDefault("users", "").split(",")) if (!u.isBlank()) to.add(Integer.parseInt(u.trim()));
				// 短信按每 60 字一条、每个接收人计费
				int cost = sms ? (int) Math.ceil(text.length() / 60.0) * to.size() : 0;
				if (cost > i(c, "MonthMax") - i(c, "MonthSent") || cost > i(c, "MaxSms") - i(c, "SentSms"))
					throw new Fail("短信配额不足");
				c.addProperty("MonthSent", i(c, "MonthSent") + cost);
				c.addProperty("SentSms", i(c, "SentSms") + cost);
				msgId++;
				for (int u : to)
					msgs.add(o("ID", msgId, "MType", num(a, "type"), "Title", a.get("title"), "Text", text, "IsSms", sms ? 1 : 0,
							"SenderID", uid, "SenderName", s(me, "RealName"), "SenderNick", s(me, "NickName"),
							"SenderAccount", s(me, "UserName"), "Stus", 1, "SendTime", now(), "To", u));
				return msgId;
			}
			case "Msg/List" -> {
				// 同一秒内发出的消息也要取到，故取不早于 last 的
				String last = stamp(a.get("last"));
				return all(msgs, m -> i(m, "To") == uid && s(m, "SendTime").compareTo(last) >= 0, MSG_KEYS);
			}
			case "File/SubmitFiles", "UserFile/SubmitFiles" -> {
				String owner = name.startsWith("File/") ? "c" + i(need(myClass), "TermID") : "u" + uid;
				JsonArray arr = JsonParser.parseString(a.get("files")).getAsJsonArray();
				for (JsonElement e : arr) {
					JsonObject f = pick(e.getAsJsonObject(), "FID", "Type", "Ext", "FileName", "Duration", "Caption", "AlbumID", "Length", "Size");
					f.addProperty("State", 1);
					f.addProperty("Uptime", now());
					f.addProperty("Owner", owner);
					f.add("Students", new JsonArray());
					files.removeIf(x -> s(x, "FID").equals(s(f, "FID")));
					files.add(f);
				}
				return arr.size();
			}
			case "File/SetRelats" -> {
				for (JsonElement e : JsonParser.parseString(a.get("relats")).getAsJsonArray()) {
					JsonObject r = e.getAsJsonObject(), f = file(s(r, "FID"));
					JsonArray stus = f.getAsJsonArray("Students");
					if (!stus.contains(r.get("StudentID"))) stus.add(i(r, "StudentID"));
					f.addProperty("Uptime", now());
				}
				return 1;
			}
			case "File/GetList" -> {
				String owner = "c" + num(a, "termid");
				JsonPrimitive stu = teacher ? null : new JsonPrimitive(num(a, "stuid"));
				return all(files, f -> s(f, "Owner").equals(owner) && (stu == null || f.getAsJsonArray("Students").contains(stu))
						&& s(f, "Uptime").compareTo(since) >= 0, FILE_KEYS);
			}
			case "UserFile/GetList" -> {
				return all(files, f -> s(f, "Owner").equals("u" + uid) && s(f, "Uptime").compareTo(since) >= 0, FILE_KEYS);
			}
			case "File/Upload", "UserFile/Upload" -> {
				JsonObject f = file(a.get("fid"));
				store(f, body);
				f.addProperty("Uptime", now());
				return 1;
			}
			case "Record/GetViewModel" -> {
				JsonObject c = one(classes, x -> i(x, "TermID") == num(a, "termid"));
				JsonObject m = c == null ? null : one(models, x -> i(x, "ModelID") == i(c, "ModelID"));
				if (m == null) return "本学期还没有成长档案模板";
				return o("ModelID", i(m, "ModelID"), "TermID", i(c, "TermID"), "Pages", m.get("Pages"));
			}
			case "Record/GetDatas" -> {
				int stu = num(a, "stuid");
				return all(records.values(), r -> i(r, "StudentID") == stu && s(r, "Time").compareTo(since) >= 0, REC_KEYS);
			}
			case "Record/SetData" -> {
				JsonObject d = JsonParser.parseString(a.get("data")).getAsJsonObject();
				d.addProperty("StudentID", num(a, "stuid"));
				d.addProperty("OID", num(a, "oid"));
				d.addProperty("Time", now());
				records.put(num(a, "stuid") + ":" + num(a, "oid"), d);
				return 1;
			}
			case "Record/CopyData" -> {
				JsonObject d = JsonParser.parseString(a.get("data")).getAsJsonObject();
				for (String sid : a.getOrDefault("stuids", "").split(",")) {
					if (sid.isBlank()) continue;
					final int stu = Integer.parseInt(sid.trim());
					JsonObject r = records.computeIfAbsent(stu + ":" + i(d, "OID"),
							k -> o("StudentID", stu, "OID", i(d, "OID"), "PageID", i(d, "PageID"), "Values", new JsonArray()));
					for (JsonElement e : d.getAsJsonArray("Values")) copyValue(r.getAsJsonArray("Values"), e.getAsJsonObject());
					r.addProperty("Time", now());
				}
				return 1;
			}
			default -> throw new Fail("未知的接口：" + name);
		}
	}

	/** 相册、视频的文件名并入原有列表（不分大小写），其它类型直接替换 */
	static void copyValue(JsonArray vals, JsonObject v) {
		JsonObject old = null;
		for (JsonElement e : vals) if (i(e.getAsJsonObject(), "ID") == i(v, "ID")) old = e.getAsJsonObject();
		if (old == null) {
			vals.add(v.deepCopy());
		} else if ((s(v, "Type").equals("album") || s(v, "Type").equals("video")) && old.get("Value").isJsonArray()) {
			JsonArray names = old.getAsJsonArray("Value");
			for (JsonElement n : v.getAsJsonArray("Value")) {
				boolean has = false;
				for (JsonElement x : names) has |= x.getAsString().equalsIgnoreCase(n.getAsString());
				if (!has) names.add(n);
			}
		} else {
			old.add("Value", v.get("Value"));
		}
	}

	// ---------- 网页主机 ----------

	String page(String path, Map<String, String> a) {
		StringBuilder b = new StringBuilder();
		if (path.equals("Parenting/Page")) {
			for (JsonObject k : kits)
				if (!a.containsKey("id") || a.get("id").equals(s(k, "ID")))
					b.append("<h3>").append(esc(s(k, "Title"))).append("</h3><p>").append(esc(s(k, "Biref"))).append("</p>");
			return html("亲子锦囊", b);
		}
		Integer uid = keys.get(a.get("APISE"));
		JsonObject c = uid == null ? null : path.equals("TPlan/List") && a.containsKey("termid")
				? one(classes, x -> s(x, "TermID").equals(a.get("termid"))) : one(classes, x -> i(x, "TeacherID") == uid);
		if (c == null) return html("教学计划", b.append("登录已失效或没有班级"));
		if (path.equals("TPlan/Issue") && !a.getOrDefault("text", "").isBlank()) c.getAsJsonArray("Plans").add(a.get("text"));
		b.append("<h3>").append(esc(s(c, "ClassName"))).append("</h3><ul>");
		for (JsonElement e : c.getAsJsonArray("Plans")) b.append("<li>").append(esc(e.getAsString())).append("</li>");
		b.append("</ul>");
		if (path.equals("TPlan/Issue"))
			b.append("<form method='post' action='Issue?APISE=").append(a.get("APISE"))
					.append("'><textarea name='text'></textarea><button>发布</button></form>");
		return html("教学计划", b);
	}

	static String html(String title, CharSequence body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------- 小工具 ----------

	String login(JsonObject u) {
		String k = UUID.randomUUID().toString().replace("-", "");
		keys.put(k, i(u, "ID"));
		return k;
	}

	JsonArray classList(int schid) {
		return all(classes, c -> i(c, "SchID") == schid, CLASS_KEYS);
	}

	static JsonObject contact(JsonObject u, int type, JsonObject st) {
		return o("ID", i(u, "ID"), "Type", type, "DisName", s(u, "RealName"), "StuID", st == null ? 0 : i(st, "ID"),
				"StuName", st == null ? "" : s(st, "Name"), "Mobile", s(u, "Mobile"));
	}

	/** 换月时本月已发条数归零 */
	static JsonObject month(JsonObject c) {
		if (!s(c, "Month").equals(month())) {
			c.addProperty("Month", month());
			c.addProperty("MonthSent", 0);
		}
		return c;
	}

	static String month() {
		return LocalDate.now().toString().substring(0, 7);
	}

	JsonObject user(int id) {
		return one(users, u -> i(u, "ID") == id);
	}

	JsonObject student(int id) {
		return one(students, st -> i(st, "ID") == id);
	}

	JsonObject classOf(JsonObject st) {
		return one(classes, c -> i(c, "ClassID") == i(st, "ClassID"));
	}

	JsonObject classById(int id) {
		return need(one(classes, c -> i(c, "ClassID") == id));
	}

	JsonObject file(String fid) {
		JsonObject f = one(files, x -> s(x, "FID").equals(fid));
		if (f == null) throw new Fail("文件没有提交");
		return f;
	}

	static JsonObject need(JsonObject c) {
		if (c == null) throw new Fail("班级不存在");
		return c;
	}

	String fileUrl(String name) {
		return base + "AFiles/" + name.substring(name.lastIndexOf('.')).toUpperCase() + "/" + name.substring(0, 6) + "/" + name;
	}

	static String now() {
		return LocalDateTime.now().format(TF);
	}

	/** 把 "yyyy-MM-dd"、"yyyy-MM-dd HH:mm:ss" 等统一成 yyyy-MM-ddTHH:mm:ss，空为 "" */
	static String stamp(String t) {
		if (t == null || t.isBlank()) return "";
		t = t.trim().replace(' ', 'T');
		return t.length() == 10 ? t + "T00:00:00" : t;
	}

	static void copy(Map<String, String> a, JsonObject to, String... names) {
		for (int n = 0; n < names.length; n += 2)
			if (a.containsKey(names[n])) to.addProperty(names[n + 1], a.get(names[n]));
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int i(JsonObject o, String k) {
		return o.get(k).getAsInt();
	}

	static int num(Map<String, String> a, String k) {
		return Integer.parseInt(a.get(k).trim());
	}

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int n = 0; n < kv.length; n += 2) {
			Object v = kv[n + 1];
			r.add((String) kv[n], v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v == null ? "" : v.toString()));
		}
		return r;
	}

	static JsonObject pick(JsonObject src, String... ks) {
		JsonObject r = new JsonObject();
		for (String k : ks) r.add(k, src.get(k));
		return r;
	}

	static JsonObject one(List<JsonObject> l, Predicate<JsonObject> f) {
		for (JsonObject x : l) if (f.test(x)) return x;
		return null;
	}

	static JsonArray all(Collection<JsonObject> l, Predicate<JsonObject> f, String... ks) {
		JsonArray r = new JsonArray();
		for (JsonObject x : l) if (f.test(x)) r.add(pick(x, ks));
		return r;
	}

	/** 按 ID 从新到旧，最多 top 条 */
	static JsonArray newest(List<JsonObject> l, Predicate<JsonObject> f, Map<String, String> a, String... ks) {
		int top = a.containsKey("top") ? num(a, "top") : 50;
		return all(l.stream().filter(f).sorted(Comparator.comparingInt((JsonObject x) -> -i(x, "ID"))).limit(top).toList(), x -> true, ks);
	}
}
