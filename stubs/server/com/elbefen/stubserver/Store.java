/*
 * Replacement for the app's back-end (stubs/server): the server's store. It lives in memory while
 * the server runs and is seeded at start from the data files (data/*.json and the update package
 * update.json names, found in the directory named by -Dstubserver.data, on the class path, or in
 * stubs/server/data under the working directory).
 * Every access goes through the store's lock (synchronized on the store); the getters hand out copies.
 */
package com.elbefen.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Store {

	public static class User {
		public long id;
		public String account = "", password = "", scode = "";
		public String realname = "", gender = "1", idcard = "", email = "", address = "", telephone = "";
		public String avatar = "";
		public String boardcastId = "", deviceInfo = "";
		public String qqOpenid = "", wxOpenid = "", wxUnionid = "";
		public final List<Long> friends = new ArrayList<Long>();
		public final List<Long> attention = new ArrayList<Long>();
		public final List<Map<String, Object>> patients = new ArrayList<Map<String, Object>>();
	}

	public static class Message {
		public long id, from, time;
		public List<Long> recipients = new ArrayList<Long>();
		public List<Long> group = new ArrayList<Long>();
		public Map<String, Object> headers = new LinkedHashMap<String, Object>();
		/** The parts as JSON array text (or plain text), exactly as sent. */
		public String content = "";
		/** Recipients that have not yet read it with flag "1". */
		public final Set<Long> undelivered = new LinkedHashSet<Long>();
	}

	public static class Schedule {
		public long id, owner, creator;
		public String week = "", repeat = "no", year = "", starttime = "", endtime = "", content = "";
		public long hour, minute, day, month;
	}

	public static class Order {
		public long id, uid, doctor, dept;
		public String date = "", period = "", patient = "";
		public long fee;
		/** 1 待支付, 2 待就诊, 3 已就诊, 4 已评价, 5 已退款. */
		public int status = 1;
	}

	public static class CrashLog {
		public String pkg, version, header, log;
		public long time;
	}

	/** A line pushed (or tried) on the push channel. */
	public static class Push {
		public long uid;
		public String boardcastId, message;
		public boolean delivered;
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
	/** uid -> (conversation key such as ["3","9"] -> last time in seconds). */
	public final Map<Long, Map<String, Long>> chats = new LinkedHashMap<Long, Map<String, Long>>();
	public final Map<Long, Schedule> schedules = new LinkedHashMap<Long, Schedule>();
	public final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
	/** fileId (md5.ext) -> bytes. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** temp upload name -> bytes received so far. */
	public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	/** HTTP path -> image bytes (uploaded avatars). */
	public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	public final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	public final Set<String> verifiedPhones = new LinkedHashSet<String>();
	public final Set<String> seccodes = new LinkedHashSet<String>();
	/** deviceId -> boardcastId. */
	public final Map<String, String> devices = new LinkedHashMap<String, String>();
	public final List<CrashLog> crashLogs = new ArrayList<CrashLog>();
	public final List<Push> pushes = new ArrayList<Push>();

	/** get_config reply payload, one line, the same bytes on every call. */
	public String uiData;
	public List<Object> apps;
	/** The get_toollist reply: package, label, url, md5, icon_url of each tool app. */
	public List<Object> tools;
	/** HTTP path of a tool's url -> its package file. */
	public final Map<String, byte[]> toolFiles = new LinkedHashMap<String, byte[]>();
	public Map<String, Object> triage;
	public Map<String, Object> hospital;
	/** The get_baijiaxing reply: surname -> index letter. */
	public Map<String, Object> baijiaxing;
	/** The update check: an empty hash answers 404 (no update); the hash is the package's MD5. */
	public String updateHash = "", updateNote = "";
	public byte[] updateApk;

	long nextMessageId = 1001, nextScheduleId = 1, nextOrderId = 20150001;
	private final SecureRandom random = new SecureRandom();

	// ---- seed ----

	@SuppressWarnings("unchecked")
	static Store seeded() {
		Store st = new Store();
		for (Object o : (List<Object>) seed("users.json", "users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = Json.num(m.get("id"), 0);
			u.account = Json.str(m.get("account"));
			u.password = Json.str(m.get("password"));
			u.scode = Json.str(m.get("scode"));
			u.realname = Json.str(m.get("realname"));
			u.gender = Json.str(m.get("gender"));
			u.idcard = Json.str(m.get("idcard"));
			u.email = Json.str(m.get("email"));
			u.address = Json.str(m.get("address"));
			u.telephone = m.containsKey("telephone") ? Json.str(m.get("telephone")) : u.account;
			u.avatar = "/static/avatar/" + u.id + ".png";
			for (Object f : (List<Object>) m.get("friends"))
				u.friends.add(Json.num(f, 0));
			if (m.get("attention") != null)
				for (Object f : (List<Object>) m.get("attention"))
					u.attention.add(Json.num(f, 0));
			if (m.get("patients") != null)
				for (Object f : (List<Object>) m.get("patients"))
					u.patients.add((Map<String, Object>) f);
			st.users.put(u.id, u);
		}
		st.uiData = Json.write(seed("uidata.json", "uidata"));
		st.apps = (List<Object>) seed("apps.json", "apps");
		for (Object o : st.apps) {
			Map<String, Object> app = (Map<String, Object>) o;
			String url = Json.str(app.get("iconurl"));
			if (Json.str(app.get("iconhash")).isEmpty() && url.startsWith("http://updates.example/static/"))
				app.put("iconhash", md5(Png.forPath(url.substring("http://updates.example".length()))));
		}
		st.tools = (List<Object>) seed("tools.json", "tools");
		for (Object o : st.tools) {
			Map<String, Object> tool = (Map<String, Object>) o;
			byte[] apk = toolPackage(Json.str(tool.get("package")), Json.str(tool.get("label")));
			st.toolFiles.put(Json.str(tool.get("url")).replaceFirst("^https?://[^/]+", ""), apk);
			tool.put("md5", md5(apk));
		}
		st.triage = (Map<String, Object>) seed("triage.json", "triage");
		st.hospital = (Map<String, Object>) seed("hospital.json", "hospital");
		st.baijiaxing = (Map<String, Object>) seed("baijiaxing.json", "baijiaxing");
		for (Object o : (List<Object>) st.hospital.get("orders")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Order od = new Order();
			od.id = st.nextOrderId++;
			od.uid = Json.num(m.get("uid"), 0);
			od.doctor = Json.num(m.get("doctor"), 0);
			Map<String, Object> doc = st.doctor(od.doctor);
			od.dept = Json.num(doc.get("dept"), 0);
			od.fee = Json.num(doc.get("fee"), 0);
			od.date = Json.str(m.get("date"));
			od.period = Json.str(m.get("period"));
			od.patient = Json.str(m.get("patient"));
			od.status = (int) Json.num(m.get("status"), 1);
			st.orders.put(od.id, od);
		}
		Map<String, Object> up = (Map<String, Object>) seed("update.json", "update");
		String pkg = Json.str(up.get("package"));
		if (!pkg.isEmpty()) {
			st.updateApk = bytes(pkg);
			st.updateHash = md5(st.updateApk);
			st.updateNote = Json.str(up.get("note"));
		}
		return st;
	}

	/** The data under key in a seed file (each file is {"_about": ..., key: data}). */
	static Object seed(String name, String key) {
		return Json.obj(read(name)).get(key);
	}

	static String read(String name) {
		return new String(bytes(name), StandardCharsets.UTF_8);
	}

	/** A data file's bytes. */
	static byte[] bytes(String name) {
		try {
			String dir = System.getProperty("stubserver.data");
			if (dir != null)
				return Files.readAllBytes(new File(dir, name).toPath());
			InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + name);
			if (in != null) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					b.write(buf, 0, n);
				in.close();
				return b.toByteArray();
			}
			return Files.readAllBytes(new File("stubs/server/data", name).toPath());
		} catch (Exception e) {
			throw new IllegalStateException("data file " + name + " not found: " + e, e);
		}
	}

	// ---- look-ups used by the server and by tests ----

	public synchronized User user(long id) {
		return users.get(id);
	}

	public synchronized User userByAccount(String account) {
		for (User u : users.values())
			if (u.account.equals(account) || (!u.telephone.isEmpty() && u.telephone.equals(account)))
				return u;
		return null;
	}

	/** The user the uid/scode pair names, or null. */
	public synchronized User auth(String uid, String scode) {
		User u = users.get(Json.num(uid, -1));
		if (u == null || u.scode.isEmpty() || !u.scode.equals(scode))
			return null;
		return u;
	}

	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages.values());
	}

	public synchronized List<Message> messagesTo(long uid) {
		List<Message> l = new ArrayList<Message>();
		for (Message m : messages.values())
			if (m.recipients.contains(uid))
				l.add(m);
		return l;
	}

	public synchronized List<Schedule> schedules() {
		return new ArrayList<Schedule>(schedules.values());
	}

	public synchronized List<Schedule> schedulesOf(long owner) {
		List<Schedule> l = new ArrayList<Schedule>();
		for (Schedule s : schedules.values())
			if (s.owner == owner)
				l.add(s);
		return l;
	}

	public synchronized List<Order> orders() {
		return new ArrayList<Order>(orders.values());
	}

	public synchronized List<Order> ordersOf(long uid) {
		List<Order> l = new ArrayList<Order>();
		for (Order o : orders.values())
			if (o.uid == uid)
				l.add(o);
		return l;
	}

	public synchronized Map<String, byte[]> files() {
		return new LinkedHashMap<String, byte[]>(files);
	}

	public synchronized List<CrashLog> crashLogs() {
		return new ArrayList<CrashLog>(crashLogs);
	}

	public synchronized List<Push> pushes() {
		return new ArrayList<Push>(pushes);
	}

	/** Sets what the update check serves; an empty hash turns it off. */
	public synchronized void setUpdate(String hash, String note, byte[] apk) {
		updateHash = hash;
		updateNote = note;
		updateApk = apk;
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> doctor(long id) {
		for (Object o : (List<Object>) hospital.get("doctors")) {
			Map<String, Object> d = (Map<String, Object>) o;
			if (Json.num(d.get("id"), -1) == id)
				return d;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public synchronized String department(long id) {
		Map<String, Object> d = (Map<String, Object>) triage.get("departments");
		Object n = d.get(String.valueOf(id));
		return n == null ? null : n.toString();
	}

	// ---- helpers ----

	synchronized String token(int len) {
		String abc = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++)
			b.append(abc.charAt(random.nextInt(abc.length())));
		return b.toString();
	}

	synchronized String digits(int len) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++)
			b.append((char) ('0' + random.nextInt(10)));
		return b.toString();
	}

	synchronized long nextUserId() {
		long max = 0;
		for (long id : users.keySet())
			max = Math.max(max, id);
		return max + 1;
	}

	/** Conversation key: the sorted unique ids as a JSON array of strings, e.g. ["3","9"]. */
	static String groupKey(List<Long> ids) {
		List<Object> l = new ArrayList<Object>();
		for (long id : new TreeSet<Long>(ids))
			l.add(String.valueOf(id));
		return Json.write(l);
	}

	synchronized void touchChat(long uid, String key, long time) {
		Map<String, Long> m = chats.get(uid);
		if (m == null) {
			m = new LinkedHashMap<String, Long>();
			chats.put(uid, m);
		}
		m.remove(key);
		m.put(key, time);
	}

	/** Bytes served for an image path: an uploaded one, else a generated PNG for /static paths. */
	synchronized byte[] image(String path) {
		byte[] b = images.get(path);
		if (b == null && path.startsWith("/static/") && path.endsWith(".png"))
			b = Png.forPath(path);
		return b;
	}

	/** A tool's package file: a zip naming the package and its label (the installer is not rebuilt). */
	static byte[] toolPackage(String pkg, String label) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(b);
			z.putNextEntry(new ZipEntry("package.txt"));
			z.write((pkg + "\n" + label + "\n").getBytes(StandardCharsets.UTF_8));
			z.close();
			return b.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				s.append(String.format("%02x", x & 0xff));
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Long> ids(List<Object> l) {
		List<Long> r = new ArrayList<Long>();
		for (Object o : l)
			r.add(Json.num(o, -1));
		return Collections.unmodifiableList(r);
	}
}
