/*
 * Replacement for the app's back-end (stubs/server): one connection to the main server
 * (updates.example:1235). Requests are lines: a JSON array ["cmd", args...], the same prefixed by
 * "regzip " (reply gzip-framed: "+OK <len>\n" then exactly <len> gzip bytes of "+payload" or
 * "-message"), or the text lines "uploadfile ..." / "downloadfile ...". Several requests may follow
 * on one connection; it closes when idle.
 */
package com.elbefen.stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

/**
 * Serves one client socket: run reads text lines until the stream ends or an upload is cut short.
 * Lines starting uploadfile or downloadfile go to byte-level handlers; any other line, after an
 * optional regzip prefix is cut off, is parsed as a JSON array and passed to handle. handle turns
 * each element after the command into a string and answers the commands that need no sign-in
 * first; for the rest, the first two arguments are a user id and a value that store.auth checks,
 * giving -200 for an unknown id and -400 when the check fails. Replies are "+" with a payload or
 * "-" with a message, and a line that cannot be parsed gets a format error instead of closing the
 * connection. Most Store reads and writes happen under its lock; send, saveSchedule and
 * delSchedule also notify users through server.push.
 */
class MainConnection {

	/** Commands whose elements the app URL-encodes; only these are decoded. */
	private static final Set<String> ENCODED = new HashSet<String>(Arrays.asList("get_list", "read_list",
			"read", "send", "get_chat_list", "del_chat", "get_online_user_list", "getapplist", "saveschedule",
			"get_user_info", "upload_avatar"));

	private final StubServer server;
	private final Store store;
	private final Socket socket;
	private InputStream in;
	private OutputStream out;

	MainConnection(StubServer server, Socket socket) {
		this.server = server;
		this.store = server.store();
		this.socket = socket;
	}

	void run() throws IOException {
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		String line;
		while ((line = StubServer.readLine(in)) != null) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			if (line.startsWith("uploadfile ")) {
				if (!upload(line))
					return;
				continue;
			}
			if (line.startsWith("downloadfile ")) {
				download(line);
				continue;
			}
			boolean zip = false;
			if (line.startsWith("regzip ")) {
				zip = true;
				line = line.substring(7).trim();
			}
			String reply;
			try {
				reply = handle(Json.arr(line));
			} catch (RuntimeException e) {
				StubServer.log("bad request " + line + ": " + e);
				reply = "-请求格式错误";
			}
			if (zip) {
				byte[] gz = gzip(reply);
				out.write(("+OK " + gz.length + "\n").getBytes(StandardCharsets.UTF_8));
				out.write(gz);
				out.flush();
			} else {
				StubServer.writeLine(out, reply.replace("\n", " ").replace("\r", " "));
			}
		}
	}

	static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream g = new GZIPOutputStream(b);
		g.write(s.getBytes(StandardCharsets.UTF_8));
		g.close();
		return b.toByteArray();
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String ok(Object payload) {
		return "+" + (payload instanceof String ? (String) payload : Json.write(payload));
	}

	String handle(List<Object> req) throws IOException {
		String cmd = Json.str(req.get(0));
		List<String> a = new ArrayList<String>();
		for (int i = 1; i < req.size(); i++) {
			String v = Json.str(req.get(i));
			// Only commands in ENCODED are URL-decoded, so a '+' or '%' in any other command's
			// arguments reaches the handler unchanged.
			if (ENCODED.contains(cmd))
				v = dec(v);
			a.add(v);
		}
		switch (cmd) {
		case "get_config":
			return ok(store.uiData);
		case "login":
			return login(a);
		case "extend_login":
			return extendLogin(a);
		case "register_checkrepeat":
			return registerCheckRepeat(a);
		case "register_sendcode":
			return registerSendCode(a);
		case "register_checksmscode":
			return registerCheckSmsCode(a);
		case "register":
			return register(a);
		case "seccode":
			return seccode();
		case "getapplist":
			return ok(store.apps);
		case "get_toollist":
			synchronized (store) {
				return ok(store.tools);
			}
		case "get_baijiaxing":
			synchronized (store) {
				return ok(store.baijiaxing);
			}
		case "guide_project":
			return guide(a);
		case "checkfileexists":
			synchronized (store) {
				return store.files.containsKey(arg(a, 0)) ? "+OK" : "-文件不存在";
			}
		case "adduploadfile":
			synchronized (store) {
				String name = "tmp" + store.token(20);
				store.uploads.put(name, new byte[0]);
				return "+" + name;
			}
		case "uploadcompleted":
			return uploadCompleted(a);
		default:
		}
		if (a.size() < 2)
			return "-请求格式错误";
		Store.User u;
		synchronized (store) {
			if (store.user(Json.num(a.get(0), -1)) == null)
				return "-200";
			u = store.auth(a.get(0), a.get(1));
		}
		if (u == null)
			return "-400";
		synchronized (store) {
			switch (cmd) {
			case "get_friends":
				return friends(u);
			case "get_user_info":
				return userInfo(arg(a, 2));
			case "upload_avatar":
				return uploadAvatar(u, arg(a, 2));
			case "paycount":
				return payCount(u);
			case "checkpay":
				return checkPay(u, arg(a, 2));
			case "get_list":
				return getList(u);
			case "read_list":
				return readList(u, arg(a, 2), arg(a, 3));
			case "read":
				return read(u, arg(a, 2), arg(a, 3));
			case "send":
				return send(u, arg(a, 2), arg(a, 3), arg(a, 4));
			case "get_chat_list":
				return chatList(u);
			case "del_chat":
				return delChat(u, arg(a, 2));
			case "get_online_user_list":
				return onlineUsers(u);
			case "saveschedule":
				return saveSchedule(u, arg(a, 2));
			case "getschedule":
				return getSchedule(u, arg(a, 2));
			case "delschedule":
				return delSchedule(u, arg(a, 2));
			default:
				return "-未知命令";
			}
		}
	}

	private static String arg(List<String> a, int i) {
		return i < a.size() ? a.get(i) : "";
	}

	// ---- login ----

	private String loginReply(Store.User u) {
		// The scode is made only on a user's first sign-in, so every later login returns the same
		// value.
		if (u.scode.isEmpty())
			u.scode = store.token(16);
		return ok(Arrays.<Object>asList(u.id, u.scode, u.account, u.avatar, u.realname, u.idcard, u.email,
				u.account, u.gender));
	}

	private String login(List<String> a) {
		synchronized (store) {
			Store.User u = store.userByAccount(arg(a, 0));
			if (u == null)
				return "-账号不存在";
			if (!u.password.equals(arg(a, 1)))
				return "-密码错误";
			u.boardcastId = arg(a, 3);
			return loginReply(u);
		}
	}

	private String extendLogin(List<String> a) {
		String kind = arg(a, 0), nick = arg(a, 1), openid = arg(a, 4), unionid = arg(a, 5);
		if (openid.isEmpty() || !(kind.equals("qq") || kind.equals("wx")))
			return "-登录信息不完整";
		synchronized (store) {
			Store.User u = null;
			for (Store.User x : store.users.values())
				if (kind.equals("qq") ? x.qqOpenid.equals(openid) : x.wxOpenid.equals(openid))
					u = x;
			if (u == null) {
				u = new Store.User();
				u.id = store.nextUserId();
				u.account = kind + "_" + openid;
				u.realname = nick;
				u.avatar = "/static/avatar/" + u.id + ".png";
				if (kind.equals("qq"))
					u.qqOpenid = openid;
				else {
					u.wxOpenid = openid;
					u.wxUnionid = unionid;
				}
				addSupportFriend(u);
				store.users.put(u.id, u);
			}
			u.boardcastId = arg(a, 7);
			return loginReply(u);
		}
	}

	private void addSupportFriend(Store.User u) {
		Store.User support = store.user(4);
		if (support != null && support.id != u.id) {
			u.friends.add(support.id);
			support.friends.add(u.id);
		}
	}

	private String friends(Store.User u) {
		List<Object> l = new ArrayList<Object>();
		for (long id : u.friends) {
			Store.User f = store.user(id);
			if (f != null)
				l.add(Json.map("uid", f.id, "uname", f.realname, "avatar", f.avatar));
		}
		return ok(l);
	}

	// ---- registration ----

	private static boolean isPhone(String p) {
		return p.matches("1\\d{10}");
	}

	private String registerCheckRepeat(List<String> a) {
		String phone = arg(a, 0);
		if (!isPhone(phone))
			return "-请输入正确的手机号码";
		if (store.userByAccount(phone) != null)
			return "-该手机号已注册";
		return "+OK";
	}

	private String registerSendCode(List<String> a) {
		String phone = arg(a, 0);
		if (!isPhone(phone))
			return "-请输入正确的手机号码";
		if (store.userByAccount(phone) != null)
			return "-该手机号已注册";
		String code = store.digits(6);
		synchronized (store) {
			store.smsCodes.put(phone, code);
			store.verifiedPhones.remove(phone);
		}
		StubServer.log("SMS code for " + phone + ": " + code);
		return "+OK";
	}

	private String registerCheckSmsCode(List<String> a) {
		String phone = arg(a, 0);
		synchronized (store) {
			String code = store.smsCodes.get(phone);
			if (code == null || !code.equals(arg(a, 1).trim()))
				return "-验证码错误";
			store.verifiedPhones.add(phone);
			return "+OK";
		}
	}

	private String seccode() {
		String code = store.digits(4);
		synchronized (store) {
			store.seccodes.add("+" + code);
		}
		return "+" + code;
	}

	private String register(List<String> a) {
		String text = arg(a, 0);
		if (!text.startsWith("{"))
			text = dec(text);
		Map<String, Object> j;
		try {
			j = Json.obj(text);
		} catch (RuntimeException e) {
			return "-注册信息有误";
		}
		String phone = Json.str(j.get("telephone")).trim();
		String code = Json.str(j.get("code")).trim();
		String password = Json.str(j.get("password"));
		synchronized (store) {
			if (!isPhone(phone))
				return "-请输入正确的手机号码";
			if (store.userByAccount(phone) != null)
				return "-该手机号已注册";
			boolean codeOk = code.equals(store.smsCodes.get(phone)) || store.seccodes.remove(code);
			if (!codeOk)
				return "-验证码错误";
			if (password.isEmpty())
				return "-请输入密码";
			Store.User u = new Store.User();
			u.id = store.nextUserId();
			u.account = phone;
			u.telephone = phone;
			u.password = password;
			u.realname = Json.str(j.get("realname"));
			u.idcard = Json.str(j.get("idcard"));
			u.email = Json.str(j.get("email"));
			u.address = Json.str(j.get("address"));
			u.gender = "2".equals(Json.str(j.get("sex"))) ? "2" : "1";
			u.avatar = "/static/avatar/" + u.id + ".png";
			addSupportFriend(u);
			store.users.put(u.id, u);
			store.smsCodes.remove(phone);
			store.verifiedPhones.remove(phone);
			StubServer.log("registered user " + u.id + " " + phone);
			return "+" + u.id;
		}
	}

	// ---- profile ----

	private Map<String, Object> info(Store.User f) {
		byte[] face = store.image(f.avatar);
		String md5 = face == null ? "" : Store.md5(face);
		return Json.map("id", f.id, "realname", f.realname, "avatar", f.avatar, "gender", f.gender, "telephone",
				f.telephone, "address", f.address, "email", f.email, "faceurl", f.avatar, "facemd5", md5,
				"bigfaceurl", f.avatar, "bigfacemd5", md5);
	}

	private String userInfo(String which) {
		which = which.trim();
		if (which.startsWith("[")) {
			List<Object> l = new ArrayList<Object>();
			for (long id : Store.ids(Json.arr(which))) {
				Store.User f = store.user(id);
				if (f != null)
					l.add(info(f));
			}
			return ok(l);
		}
		Store.User f = store.user(Json.num(which, -1));
		if (f == null)
			return "-用户不存在";
		return ok(info(f));
	}

	private String uploadAvatar(Store.User u, String b64) {
		byte[] png;
		try {
			png = Base64.getMimeDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			return "-头像数据有误";
		}
		if (png.length == 0)
			return "-头像数据有误";
		String path = "/avatar/" + u.id + "_" + System.currentTimeMillis() + "_" + store.token(4) + ".png";
		store.images.put(path, png);
		u.avatar = path;
		return "+" + path;
	}

	private static final String[] STATUS = { "待支付", "待就诊", "已就诊", "已评价", "已退款" };

	private String payCount(Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String s : STATUS)
			m.put(s, 0L);
		for (Store.Order o : store.ordersOf(u.id))
			if (o.status >= 1 && o.status <= 5)
				m.put(STATUS[o.status - 1], (Long) m.get(STATUS[o.status - 1]) + 1);
		return ok(m);
	}

	/** Payment is a billing service and is not rebuilt: the pay parameters come back, nothing is paid. */
	private String checkPay(Store.User u, String orderid) {
		Store.Order o = store.orders.get(Json.num(orderid, -1));
		if (o == null || o.uid != u.id)
			return "-订单不存在";
		if (o.status != 1)
			return "-该订单不是待支付状态";
		Map<String, Object> doc = store.doctor(o.doctor);
		String subject = "挂号费-" + (doc == null ? "" : Json.str(doc.get("name")));
		// fee is in hundredths: 1250 gives "12.50" and 5 gives "0.05".
		String fee = String.format("%d.%02d", o.fee / 100, o.fee % 100);
		return ok(Json.map("orderid", String.valueOf(o.id), "subject", subject, "body",
				store.department(o.dept) + " " + o.date + " " + ("am".equals(o.period) ? "上午" : "下午"), "total_fee",
				fee, "price", fee, "notify_url", "http://updates.example/pay/notify.php"));
	}

	// ---- messages ----

	private Map<String, Object> messageJson(Store.Message m) {
		return Json.map("id", String.valueOf(m.id), "content", m.content, "headers", m.headers);
	}

	private String getList(Store.User u) {
		List<Object> l = new ArrayList<Object>();
		for (Store.Message m : store.messages.values())
			if (m.undelivered.contains(u.id))
				l.add(Json.map("id", String.valueOf(m.id)));
		return ok(l);
	}

	private String readList(Store.User u, String ids, String mark) {
		List<Object> l = new ArrayList<Object>();
		for (long id : Store.ids(Json.arr(ids))) {
			Store.Message m = store.messages.get(id);
			if (m == null || !m.group.contains(u.id))
				continue;
			l.add(messageJson(m));
			if ("1".equals(mark))
				m.undelivered.remove(u.id);
		}
		return ok(l);
	}

	private String read(Store.User u, String mid, String mark) {
		Store.Message m = store.messages.get(Json.num(mid, -1));
		if (m == null || !m.group.contains(u.id))
			return "-消息不存在";
		if ("1".equals(mark))
			m.undelivered.remove(u.id);
		return ok(messageJson(m));
	}

	@SuppressWarnings("unchecked")
	private String send(Store.User u, String to, String headers, String parts) {
		List<Long> rec;
		Map<String, Object> h;
		try {
			rec = new ArrayList<Long>(new TreeSet<Long>(Store.ids(Json.arr(to))));
			h = headers.trim().isEmpty() ? new LinkedHashMap<String, Object>() : Json.obj(headers);
		} catch (RuntimeException e) {
			return "-消息格式错误";
		}
		// The recipients are already sorted and deduplicated. Removing the sender means a message
		// addressed only to oneself is refused below.
		rec.remove(u.id);
		if (rec.isEmpty())
			return "-请选择接收人";
		for (long id : rec)
			if (store.user(id) == null)
				return "-接收人不存在";
		boolean broadcast = false;
		String notify = "你有一条新消息";
		try {
			for (Object p : Json.arr(parts)) {
				Map<String, Object> part = (Map<String, Object>) p;
				if ("broadcast".equals(Json.str(part.get("type"))))
					broadcast = true;
				if ("text".equals(Json.str(part.get("type"))))
					notify = Json.str(part.get("content"));
			}
		} catch (RuntimeException e) {
			notify = parts; // plain text content
		}
		Store.Message m = new Store.Message();
		m.id = store.nextMessageId++;
		m.from = u.id;
		m.time = System.currentTimeMillis() / 1000;
		m.recipients = rec;
		List<Long> group = new ArrayList<Long>(rec);
		group.add(u.id);
		m.group = new ArrayList<Long>(new TreeSet<Long>(group));
		m.headers = h;
		h.put("elbefen-send-from-id", String.valueOf(u.id));
		h.put("elbefen-send-time", m.time);
		h.put("elbefen-send-group", new ArrayList<Object>(m.group));
		String level = Json.str(h.get("alarm-level"));
		if (level.isEmpty())
			h.put("alarm-level", "1");
		if (broadcast && !h.containsKey("text-to-speech"))
			h.put("text-to-speech", "");
		m.content = parts;
		m.undelivered.addAll(rec);
		store.messages.put(m.id, m);
		String key = Store.groupKey(m.group);
		for (long id : m.group)
			store.touchChat(id, key, m.time);
		for (long id : rec)
			server.push(id, Json.write(Arrays.<Object>asList("new", String.valueOf(m.id))), false,
					u.realname + ": " + notify);
		return ok(Arrays.<Object>asList(m.id, m.time));
	}

	private String chatList(Store.User u) {
		List<Object> l = new ArrayList<Object>();
		Map<String, Long> c = store.chats.get(u.id);
		if (c != null) {
			List<Map.Entry<String, Long>> es = new ArrayList<Map.Entry<String, Long>>(c.entrySet());
			Collections.reverse(es);
			for (Map.Entry<String, Long> e : es) {
				List<Object> g = new ArrayList<Object>();
				for (long id : Store.ids(Json.arr(e.getKey())))
					g.add(id);
				l.add(Json.map("group", g, "time", e.getValue()));
			}
		}
		return ok(l);
	}

	private String delChat(Store.User u, String key) {
		Map<String, Long> c = store.chats.get(u.id);
		String k;
		try {
			k = Store.groupKey(Store.ids(Json.arr(key)));
		} catch (RuntimeException e) {
			return "-会话不存在";
		}
		if (c == null || c.remove(k) == null)
			return "-会话不存在";
		return "+OK";
	}

	private String onlineUsers(Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (long id : u.friends) {
			Store.User f = store.user(id);
			if (f != null && !f.boardcastId.isEmpty() && server.online(f.boardcastId))
				m.put(String.valueOf(id), "1");
		}
		return ok(m);
	}

	// ---- schedules ----

	private static final String[] DAYS = { "一", "二", "三", "四", "五", "六", "日" };

	/** The week as the app reads it back: "" or 1-based day numbers joined by commas. */
	static String normalizeWeek(String w) {
		w = w.trim();
		// Day names become numbers: "周一、周三" gives "1,3" and "星期天" gives "7". Any text containing
		// 每天 gives "", and so does text that names no day.
		if (w.matches("[1-7](,[1-7])*") || w.isEmpty())
			return w;
		TreeSet<Integer> days = new TreeSet<Integer>();
		for (int i = 0; i < DAYS.length; i++)
			if (w.contains("周" + DAYS[i]) || w.contains("星期" + DAYS[i]))
				days.add(i + 1);
		if (w.contains("周天") || w.contains("星期天"))
			days.add(7);
		if (w.contains("每天"))
			return "";
		StringBuilder b = new StringBuilder();
		for (int d : days)
			b.append(b.length() == 0 ? "" : ",").append(d);
		return b.toString();
	}

	private boolean mayManage(Store.User u, long owner) {
		return owner == u.id || u.friends.contains(owner);
	}

	@SuppressWarnings("unchecked")
	private String saveSchedule(Store.User u, String text) {
		List<Object> list;
		try {
			list = Json.arr(text);
		} catch (RuntimeException e) {
			return "-日程格式错误";
		}
		List<Object> ids = new ArrayList<Object>();
		Set<Long> owners = new TreeSet<Long>();
		for (Object o : list) {
			Map<String, Object> j = (Map<String, Object>) o;
			long owner = Json.num(j.get("uid"), u.id);
			if (store.user(owner) == null || !mayManage(u, owner))
				return "-无权为该用户设置日程";
			Store.Schedule s = null;
			if (j.containsKey("id")) {
				s = store.schedules.get(Json.num(j.get("id"), -1));
				if (s != null && s.owner != u.id && s.creator != u.id)
					return "-无权修改该日程";
			}
			if (s == null) {
				s = new Store.Schedule();
				s.id = store.nextScheduleId++;
				s.creator = u.id;
				store.schedules.put(s.id, s);
			} else if (s.owner != owner) {
				owners.add(s.owner);
			}
			s.owner = owner;
			s.week = normalizeWeek(Json.str(j.get("week")));
			s.repeat = j.containsKey("repeat") ? Json.str(j.get("repeat")) : "no";
			s.hour = Json.num(j.get("hour"), 0);
			s.minute = Json.num(j.get("minute"), 0);
			s.day = Json.num(j.get("day"), 0);
			s.month = Json.num(j.get("month"), 0);
			s.year = Json.str(j.get("year"));
			s.starttime = j.containsKey("starttime") ? Json.str(j.get("starttime"))
					: String.valueOf(today());
			s.endtime = Json.str(j.get("endtime"));
			s.content = Json.str(j.get("content"));
			ids.add(s.id);
			owners.add(owner);
		}
		for (long owner : owners)
			server.push(owner, "[\"newschedule\"]", false, "日程已更新");
		return ok(ids);
	}

	private static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	private String getSchedule(Store.User u, String target) {
		long owner = target.trim().isEmpty() ? u.id : Json.num(target, -1);
		if (store.user(owner) == null)
			return "-用户不存在";
		if (!mayManage(u, owner))
			return "-无权查看该用户的日程";
		List<Object> l = new ArrayList<Object>();
		for (Store.Schedule s : store.schedulesOf(owner))
			l.add(Json.map("id", s.id, "uid", String.valueOf(s.owner), "hour", s.hour, "minute", s.minute, "week",
					s.week, "repeat", s.repeat, "day", s.day, "month", s.month, "year", s.year, "starttime",
					s.starttime, "endtime", s.endtime, "content", s.content, "creator", String.valueOf(s.creator)));
		return ok(l);
	}

	private String delSchedule(Store.User u, String id) {
		Store.Schedule s = store.schedules.get(Json.num(id, -1));
		if (s == null)
			return "-日程不存在";
		if (s.owner != u.id && s.creator != u.id)
			return "-无权删除该日程";
		store.schedules.remove(s.id);
		server.push(s.owner, "[\"newschedule\"]", false, "日程已更新");
		return "+OK";
	}

	// ---- triage ----

	@SuppressWarnings("unchecked")
	private String guide(List<String> a) {
		String what = arg(a, 0), id = arg(a, 1);
		synchronized (store) {
			if (what.equals("symptoms")) {
				Map<String, Object> part = (Map<String, Object>) ((Map<String, Object>) store.triage.get("bodyparts"))
						.get(id);
				if (part == null)
					return "-未找到该部位";
				Map<String, Object> names = (Map<String, Object>) store.triage.get("symptoms");
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				for (Object sid : (List<Object>) part.get("symptoms")) {
					Map<String, Object> sym = (Map<String, Object>) names.get(Json.str(sid));
					if (sym != null)
						r.put(Json.str(sid), Json.map("id", Json.str(sid), "symptoms", sym.get("name")));
				}
				return ok(r);
			}
			if (what.equals("diagnose")) {
				Map<String, Object> sym = (Map<String, Object>) ((Map<String, Object>) store.triage.get("symptoms"))
						.get(id);
				if (sym == null)
					return "-未找到该症状";
				return ok(sym.get("tree"));
			}
		}
		return "-未知命令";
	}

	// ---- files ----

	private String uploadCompleted(List<String> a) {
		String temp = arg(a, 0), name = arg(a, 1), ext = arg(a, 2);
		long size = Json.num(arg(a, 3), -1);
		synchronized (store) {
			byte[] data = store.uploads.get(temp);
			if (data == null)
				return "0";
			if (data.length != size)
				return "-文件大小不符";
			String fileId = ext.isEmpty() ? name : name + "." + ext;
			store.files.put(fileId, data);
			store.uploads.remove(temp);
			StubServer.log("file stored " + fileId + " (" + size + " bytes)");
			return "+" + fileId;
		}
	}

	/** "uploadfile <temp> <pos> <len>": "+OK", then exactly len bytes, then "+OK" once stored. */
	private boolean upload(String line) throws IOException {
		String[] t = line.split("\\s+");
		if (t.length < 4) {
			StubServer.writeLine(out, "-请求格式错误");
			return true;
		}
		long pos = Json.num(t[2], -1), len = Json.num(t[3], -1);
		synchronized (store) {
			// A negative position or length, or a length above 10 MiB (10485760 bytes), is refused
			// before the client is told +OK.
			if (!store.uploads.containsKey(t[1]) || pos < 0 || len < 0 || len > 10 * 1024 * 1024) {
				StubServer.writeLine(out, "-临时文件不存在");
				return true;
			}
		}
		StubServer.writeLine(out, "+OK");
		byte[] chunk = new byte[(int) len];
		int got = 0;
		while (got < len) {
			int n = in.read(chunk, got, (int) len - got);
			if (n < 0)
				return false;
			got += n;
		}
		synchronized (store) {
			// A chunk at 0 starts the file again (the client restarts from 0 after a refusal).
			byte[] cur = pos == 0 ? new byte[0] : store.uploads.get(t[1]);
			// The file grows to cover pos+len, and a gap is zero-filled. For example, a 10-byte
			// file followed by a chunk of length 5 at position 20 becomes 25 bytes, with bytes 10
			// to 19 set to zero.
			byte[] next = Arrays.copyOf(cur, (int) Math.max(cur.length, pos + len));
			System.arraycopy(chunk, 0, next, (int) pos, (int) len);
			store.uploads.put(t[1], next);
		}
		StubServer.writeLine(out, "+OK");
		return true;
	}

	/** "downloadfile <fileId> <pos> <n>": "+OK <m> <size>\n", m bytes, "+OK\n". */
	private void download(String line) throws IOException {
		String[] t = line.split("\\s+");
		byte[] data;
		synchronized (store) {
			data = t.length < 4 ? null : store.files.get(t[1]);
		}
		if (data == null) {
			StubServer.writeLine(out, "-文件不存在");
			return;
		}
		long pos = Math.max(0, Json.num(t[2], 0)), n = Math.max(0, Json.num(t[3], 0));
		int from = (int) Math.min(pos, data.length);
		// pos and n are clamped to the file. For a 100-byte file, pos 90 with n 20 sends 10 bytes,
		// and pos 150 sends 0.
		int m = (int) Math.min(n, data.length - from);
		out.write(("+OK " + m + " " + data.length + "\n").getBytes(StandardCharsets.UTF_8));
		out.write(data, from, m);
		out.write("+OK\n".getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
