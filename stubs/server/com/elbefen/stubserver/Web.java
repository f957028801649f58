/*
 * Replacement for the app's back-end (stubs/server): the HTTP side (updates.example:80). Pages are
 * plain HTML with a quoted charset, built from the store for the user named by the uid/scode cookies
 * (a missing or wrong pair redirects to /login.php). Also: the update check files, the update
 * download, the tool app packages (/tools/), avatars, uploaded files and the generated /static images.
 */
package com.elbefen.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class Web implements HttpHandler {

	private static final String[] STATUS = { "", "待付款", "待就诊", "已就诊", "已评价", "已退款" };
	/** The pay methods: the page script starts a payment for each element whose data-mobile names one. */
	private static final String[][] PAY = { { "alipay", "支付宝支付" }, { "wxpay", "微信支付" } };

	private final Store store;

	Web(StubServer server) {
		this.store = server.store();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			InputStream body = ex.getRequestBody();
			while (body.read() != -1) {
			}
			route(ex);
		} catch (Exception e) {
			StubServer.log("http error " + ex.getRequestURI() + ": " + e);
			try {
				send(ex, 500, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
			} catch (Exception e2) {
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String lpath = path.toLowerCase();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (lpath.startsWith("/static/") || lpath.startsWith("/avatar/")) {
			byte[] img = store.image(path);
			if (img == null)
				img = store.image(lpath);
			if (img == null)
				notFound(ex);
			else
				send(ex, 200, "image/png", img);
			return;
		}
		if (lpath.startsWith("/files/")) {
			byte[] f;
			synchronized (store) {
				f = store.files.get(path.substring(7));
				if (f == null)
					f = store.files.get(lpath.substring(7));
			}
			if (f == null)
				notFound(ex);
			else
				send(ex, 200, lpath.endsWith(".png") ? "image/png" : lpath.endsWith(".jpg") ? "image/jpeg"
						: "application/octet-stream", f);
			return;
		}
		if (lpath.equals("/app/zyfy.hash.txt") || lpath.equals("/app/zyfy.note.txt")) {
			String hash, note;
			synchronized (store) {
				hash = store.updateHash;
				note = store.updateNote;
			}
			if (hash == null || hash.isEmpty())
				notFound(ex);
			else
				send(ex, 200, "text/plain; charset=utf-8",
						(lpath.endsWith("hash.txt") ? hash : note).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (lpath.startsWith("/tools/")) {
			byte[] apk;
			synchronized (store) {
				apk = store.toolFiles.get(path);
			}
			if (apk == null)
				notFound(ex);
			else
				send(ex, 200, "application/vnd.android.package-archive", apk);
			return;
		}
		if (lpath.equals("/download")) {
			download(ex, q);
			return;
		}
		if (lpath.equals("/login.php")) {
			page(ex, "登录", "<p>请先登录后再访问此页面。</p>");
			return;
		}
		if (lpath.equals("/find_pwd.php")) {
			findPwd(ex, q);
			return;
		}
		if (lpath.equals("/web/proxy.php")) {
			Store.User u = store.auth(q.get("uid"), q.get("scode"));
			if (u == null)
				u = cookieUser(ex);
			String url = q.get("url");
			if (u == null) {
				toLogin(ex);
			} else if (url == null || url.isEmpty()) {
				page(ex, "链接", "<p>链接地址为空。</p>");
			} else {
				redirect(ex, url);
			}
			return;
		}
		Store.User u = cookieUser(ex);
		if (u == null && (lpath.endsWith(".php"))) {
			toLogin(ex);
			return;
		}
		synchronized (store) {
			if (lpath.equals("/member.php"))
				member(ex, u);
			else if (lpath.equals("/myhosreg.php"))
				myHosreg(ex, u, q);
			else if (lpath.equals("/hosreg.php"))
				hosreg(ex, u, q);
			else if (lpath.equals("/patient.php"))
				patient(ex, u, q);
			else if (lpath.equals("/attention.php"))
				attention(ex, u, q);
			else if (lpath.equals("/message.php"))
				message(ex, u);
			else
				notFound(ex);
		}
	}

	// ---- plumbing ----

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null)
			return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (i < 0)
					m.put(URLDecoder.decode(kv, "UTF-8").toLowerCase(), "");
				else
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8").toLowerCase(),
							URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
			}
		}
		return m;
	}

	private Store.User cookieUser(HttpExchange ex) {
		String uid = null, scode = null;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String c : cookies)
				for (String kv : c.split(";")) {
					int i = kv.indexOf('=');
					if (i < 0)
						continue;
					String k = kv.substring(0, i).trim(), v = kv.substring(i + 1).trim();
					if (k.equals("uid"))
						uid = v;
					else if (k.equals("scode"))
						scode = v;
				}
		return uid == null || scode == null ? null : store.auth(uid, scode);
	}

	private static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (h == null ? "updates.example" : h);
	}

	private void toLogin(HttpExchange ex) throws IOException {
		redirect(ex, host(ex) + "/login.php");
	}

	private static void redirect(HttpExchange ex, String to) throws IOException {
		ex.getResponseHeaders().set("Location", to);
		ex.sendResponseHeaders(302, -1);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>" + esc(title)
				+ "</title>\n</head>\n<body>\n<h3 data-mobile=\"title\">" + esc(title) + "</h3>\n" + body
				+ "\n</body>\n</html>\n";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String fee(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	// ---- pages ----

	private void findPwd(HttpExchange ex, Map<String, String> q) throws IOException {
		String action = q.containsKey("action") ? q.get("action") : "";
		String phone = q.containsKey("phone") ? q.get("phone").trim() : "";
		String form = "<form action=\"/find_pwd.php\" method=\"get\">\n<input type=\"hidden\" name=\"action\" value=\"reset\">\n"
				+ "<p>手机号 <input name=\"phone\" value=\"" + esc(phone) + "\"></p>\n"
				+ "<p>验证码 <input name=\"code\"> <a href=\"/find_pwd.php?action=sendcode&phone=" + enc(phone)
				+ "\">获取验证码</a></p>\n<p>新密码 <input name=\"password\" type=\"password\"></p>\n"
				+ "<p><input type=\"submit\" value=\"重置密码\"></p>\n</form>";
		synchronized (store) {
			Store.User u = phone.isEmpty() ? null : store.userByAccount(phone);
			if (action.equals("sendcode")) {
				if (u == null) {
					page(ex, "找回密码", "<p class=\"error\">该手机号未注册</p>\n" + form);
					return;
				}
				String code = store.digits(6);
				store.smsCodes.put(phone, code);
				StubServer.log("SMS code for " + phone + " (find password): " + code);
				page(ex, "找回密码", "<p>验证码已发送至 " + esc(phone) + "</p>\n" + form);
				return;
			}
			if (action.equals("reset")) {
				String code = store.smsCodes.get(phone);
				String pw = q.containsKey("password") ? q.get("password") : "";
				if (u == null)
					page(ex, "找回密码", "<p class=\"error\">该手机号未注册</p>\n" + form);
				else if (code == null || !code.equals(q.get("code")))
					page(ex, "找回密码", "<p class=\"error\">验证码错误</p>\n" + form);
				else if (pw.isEmpty())
					page(ex, "找回密码", "<p class=\"error\">请输入新密码</p>\n" + form);
				else {
					u.password = pw;
					store.smsCodes.remove(phone);
					page(ex, "找回密码", "<p>密码已重置，请使用新密码登录。</p>\n<a data-mobile=\"close\" href=\"#\">返回登录</a>");
				}
				return;
			}
		}
		page(ex, "找回密码", form);
	}

	private void member(HttpExchange ex, Store.User u) throws IOException {
		StringBuilder b = new StringBuilder("<table>\n");
		row(b, "账号", u.account);
		row(b, "姓名", u.realname);
		row(b, "性别", "2".equals(u.gender) ? "女" : "男");
		row(b, "身份证号", u.idcard);
		row(b, "手机", u.telephone);
		row(b, "邮箱", u.email);
		row(b, "地址", u.address);
		b.append("</table>\n<p><img src=\"").append(esc(u.avatar)).append("\" width=\"64\" height=\"64\"></p>");
		page(ex, "我的账户", b.toString());
	}

	private static void row(StringBuilder b, String k, String v) {
		b.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(v)).append("</td></tr>\n");
	}

	private String orderHtml(Store.Order o, boolean links) {
		Map<String, Object> d = store.doctor(o.doctor);
		StringBuilder b = new StringBuilder("<div class=\"order\" id=\"order-" + o.id + "\">\n");
		b.append("<p>订单号：").append(o.id).append("</p>\n");
		b.append("<p>科室：").append(esc(store.department(o.dept))).append(" 医生：")
				.append(esc(d == null ? "" : Json.str(d.get("name")))).append("</p>\n");
		b.append("<p>就诊时间：").append(esc(o.date)).append(" ").append("am".equals(o.period) ? "上午" : "下午")
				.append(" 就诊人：").append(esc(o.patient)).append("</p>\n");
		b.append("<p>挂号费：").append(fee(o.fee)).append("元 状态：<span class=\"status\">")
				.append(STATUS[o.status]).append("</span></p>\n");
		if (links && o.status == 1) {
			b.append("<p>");
			for (String[] p : PAY)
				b.append("<a href=\"").append(payUrl(o, p[0])).append("\">").append(p[1]).append("</a> ");
			b.append("<a href=\"/hosreg.php?orgid=1&action=cancel&orderid=").append(o.id).append("\">取消预约</a></p>\n");
		}
		return b.append("</div>\n").toString();
	}

	private static String payUrl(Store.Order o, String type) {
		return "/hosreg.php?orgid=1&action=pay&orderid=" + o.id + "&paytype=" + type;
	}

	private void myHosreg(HttpExchange ex, Store.User u, Map<String, String> q) throws IOException {
		int status = (int) Json.num(q.get("status"), 0);
		StringBuilder b = new StringBuilder("<p>");
		for (int i = 1; i <= 5; i++)
			b.append("<a href=\"/myhosreg.php?orgid=1&status=").append(i).append("\">").append(STATUS[i]).append("</a> ");
		b.append("</p>\n");
		int n = 0;
		for (Store.Order o : store.ordersOf(u.id))
			if (status == 0 || o.status == status) {
				b.append(orderHtml(o, true));
				n++;
			}
		if (n == 0)
			b.append("<p class=\"empty\">暂无预约记录</p>");
		page(ex, status >= 1 && status <= 5 ? "我的预约-" + STATUS[status] : "我的预约", b.toString());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> doctorsOf(long dept) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Object o : (List<Object>) store.hospital.get("doctors")) {
			Map<String, Object> d = (Map<String, Object>) o;
			if (dept < 0 || Json.num(d.get("dept"), -1) == dept)
				l.add(d);
		}
		return l;
	}

	private static final int SLOTS = 3;

	private int booked(long doctor, String date, String period) {
		int n = 0;
		for (Store.Order o : store.orders.values())
			if (o.doctor == doctor && o.date.equals(date) && o.period.equals(period) && o.status != 5)
				n++;
		return n;
	}

	private void hosreg(HttpExchange ex, Store.User u, Map<String, String> q) throws IOException {
		String action = q.containsKey("action") ? q.get("action") : "";
		long dept = Json.num(q.get("category"), -1);
		if (action.equals("viewmode")) {
			String name = store.department(dept);
			if (name == null) {
				page(ex, "预约挂号", "<p class=\"error\">未找到该科室</p>");
				return;
			}
			StringBuilder b = new StringBuilder("<ul>\n");
			for (Map<String, Object> d : doctorsOf(dept))
				b.append("<li><a href=\"/hosreg.php?orgid=1&action=viewdoctorschedul&category=").append(dept)
						.append("&doctor=").append(Json.str(d.get("id"))).append("\">").append(esc(Json.str(d.get("name"))))
						.append("</a> ").append(esc(Json.str(d.get("title")))).append(" 挂号费 ")
						.append(fee(Json.num(d.get("fee"), 0))).append("元</li>\n");
			b.append("</ul>");
			page(ex, name, b.toString());
			return;
		}
		if (action.equals("viewdoctorschedul")) {
			Map<String, Object> d = store.doctor(Json.num(q.get("doctor"), -1));
			if (d == null) {
				page(ex, "医生排班", "<p class=\"error\">未找到该医生</p>");
				return;
			}
			long id = Json.num(d.get("id"), 0);
			StringBuilder b = new StringBuilder();
			b.append("<p>").append(esc(Json.str(d.get("name")))).append(" ").append(esc(Json.str(d.get("title"))))
					.append(" ").append(esc(store.department(Json.num(d.get("dept"), 0)))).append("</p>\n<p>")
					.append(esc(Json.str(d.get("intro")))).append("</p>\n");
			b.append(u.attention.contains(id) ? "<p>已关注</p>\n"
					: "<p><a href=\"/attention.php?orgid=1&action=add&doctor=" + id + "\">关注医生</a></p>\n");
			b.append("<table>\n");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			for (int i = 1; i <= 5; i++) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				String date = f.format(c.getTime());
				for (String p : new String[] { "am", "pm" }) {
					int left = SLOTS - booked(id, date, p);
					b.append("<tr><td>").append(date).append(" ").append(p.equals("am") ? "上午" : "下午")
							.append("</td><td>余号 ").append(left).append("</td><td>");
					if (left > 0)
						b.append("<a href=\"/hosreg.php?orgid=1&action=book&doctor=").append(id).append("&date=")
								.append(date).append("&period=").append(p).append("\">预约</a>");
					else
						b.append("已约满");
					b.append("</td></tr>\n");
				}
			}
			b.append("</table>");
			page(ex, "医生排班", b.toString());
			return;
		}
		if (action.equals("book")) {
			Map<String, Object> d = store.doctor(Json.num(q.get("doctor"), -1));
			String date = q.containsKey("date") ? q.get("date") : "";
			String period = "pm".equals(q.get("period")) ? "pm" : "am";
			if (d == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
				page(ex, "预约挂号", "<p class=\"error\">预约信息有误</p>");
				return;
			}
			long id = Json.num(d.get("id"), 0);
			if (booked(id, date, period) >= SLOTS) {
				page(ex, "预约挂号", "<p class=\"error\">该时段已约满</p>");
				return;
			}
			Store.Order o = new Store.Order();
			o.id = store.nextOrderId++;
			o.uid = u.id;
			o.doctor = id;
			o.dept = Json.num(d.get("dept"), 0);
			o.fee = Json.num(d.get("fee"), 0);
			o.date = date;
			o.period = period;
			o.patient = q.containsKey("patient") && !q.get("patient").isEmpty() ? q.get("patient") : u.realname;
			o.status = 1;
			store.orders.put(o.id, o);
			page(ex, "预约成功", "<p>预约已提交，请尽快支付。</p>\n" + orderHtml(o, true));
			return;
		}
		if (action.equals("vieworder") || action.equals("paysuccess") || action.equals("cancel") || action.equals("pay")) {
			Store.Order o = store.orders.get(Json.num(q.get("orderid"), -1));
			if (o == null || o.uid != u.id) {
				page(ex, "订单", "<p class=\"error\">订单不存在</p>");
				return;
			}
			if (action.equals("cancel")) {
				if (o.status == 1) {
					store.orders.remove(o.id);
					page(ex, "取消预约", "<p>预约已取消。</p>");
				} else {
					page(ex, "取消预约", "<p class=\"error\">该订单不能取消</p>\n" + orderHtml(o, false));
				}
				return;
			}
			if (action.equals("pay")) {
				pay(ex, o, q.get("paytype"));
				return;
			}
			// Payment is not rebuilt: the order stays as the store holds it until a payment is confirmed.
			String head = action.equals("paysuccess")
					? (o.status == 1 ? "<p>支付结果确认中，订单尚未支付。</p>\n" : "<p>支付成功。</p>\n") : "";
			page(ex, action.equals("paysuccess") ? "支付结果" : "订单详情", head + orderHtml(o, true));
			return;
		}
		// no action: the department list
		StringBuilder b = new StringBuilder("<ul>\n");
		@SuppressWarnings("unchecked")
		Map<String, Object> depts = (Map<String, Object>) store.triage.get("departments");
		for (Map.Entry<String, Object> e : depts.entrySet())
			b.append("<li><a href=\"/hosreg.php?orgid=1&action=viewmode&category=").append(e.getKey()).append("\">")
					.append(esc(Json.str(e.getValue()))).append("</a></li>\n");
		page(ex, "预约挂号", b.append("</ul>").toString());
	}

	/** A pay page: its one data-mobile element starts the payment of this order by this method. */
	private void pay(HttpExchange ex, Store.Order o, String type) throws IOException {
		for (String[] p : PAY)
			if (p[0].equals(type)) {
				if (o.status != 1)
					page(ex, p[1], "<p class=\"error\">该订单不是待支付状态</p>\n" + orderHtml(o, false));
				else
					page(ex, p[1], orderHtml(o, false) + "<p data-mobile=\"" + p[0] + "\" value=\"" + o.id + "\">正在打开"
							+ p[1] + "……</p>\n<p><a href=\"" + payUrl(o, p[0]) + "\">重新支付</a></p>");
				return;
			}
		page(ex, "支付", "<p class=\"error\">支付方式有误</p>\n" + orderHtml(o, true));
	}

	private void patient(HttpExchange ex, Store.User u, Map<String, String> q) throws IOException {
		if ("add".equals(q.get("action"))) {
			String name = q.containsKey("name") ? q.get("name").trim() : "";
			if (name.isEmpty()) {
				page(ex, "添加就诊人", "<form action=\"/patient.php\" method=\"get\">\n<input type=\"hidden\" name=\"action\" value=\"add\">\n"
						+ "<input type=\"hidden\" name=\"orgid\" value=\"1\">\n<p>姓名 <input name=\"name\"></p>\n"
						+ "<p>身份证号 <input name=\"idcard\"></p>\n<p>手机 <input name=\"telephone\"></p>\n"
						+ "<p><input type=\"submit\" value=\"保存\"></p>\n</form>");
				return;
			}
			u.patients.add(Json.map("name", name, "idcard", q.containsKey("idcard") ? q.get("idcard") : "",
					"telephone", q.containsKey("telephone") ? q.get("telephone") : ""));
		}
		StringBuilder b = new StringBuilder("<ul>\n");
		b.append("<li>").append(esc(u.realname)).append("（本人） ").append(esc(u.telephone)).append("</li>\n");
		for (Map<String, Object> p : u.patients)
			b.append("<li>").append(esc(Json.str(p.get("name")))).append(" ").append(esc(Json.str(p.get("telephone"))))
					.append("</li>\n");
		b.append("</ul>\n<p><a href=\"/patient.php?orgid=1&action=add\">添加就诊人</a></p>");
		page(ex, "就诊人管理", b.toString());
	}

	private void attention(HttpExchange ex, Store.User u, Map<String, String> q) throws IOException {
		long doctor = Json.num(q.get("doctor"), -1);
		if ("add".equals(q.get("action")) && store.doctor(doctor) != null && !u.attention.contains(doctor))
			u.attention.add(doctor);
		if ("del".equals(q.get("action")))
			u.attention.remove(Long.valueOf(doctor));
		StringBuilder b = new StringBuilder("<ul>\n");
		for (long id : u.attention) {
			Map<String, Object> d = store.doctor(id);
			if (d == null)
				continue;
			long dept = Json.num(d.get("dept"), 0);
			b.append("<li><a href=\"/hosreg.php?orgid=1&action=viewdoctorschedul&category=").append(dept)
					.append("&doctor=").append(id).append("\">").append(esc(Json.str(d.get("name")))).append("</a> ")
					.append(esc(store.department(dept))).append(" <a href=\"/attention.php?orgid=1&action=del&doctor=")
					.append(id).append("\">取消关注</a></li>\n");
		}
		if (u.attention.isEmpty())
			b.append("<li class=\"empty\">暂无关注的医生</li>\n");
		page(ex, "我的关注", b.append("</ul>").toString());
	}

	@SuppressWarnings("unchecked")
	private void message(HttpExchange ex, Store.User u) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder b = new StringBuilder("<ul>\n");
		List<Store.Message> l = store.messagesTo(u.id);
		for (int i = l.size() - 1; i >= 0; i--) {
			Store.Message m = l.get(i);
			Store.User from = store.user(m.from);
			String text;
			try {
				StringBuilder t = new StringBuilder();
				for (Object p : Json.arr(m.content)) {
					Map<String, Object> part = (Map<String, Object>) p;
					String type = Json.str(part.get("type"));
					t.append(type.equals("text") || type.equals("html") ? Json.str(part.get("content"))
							: type.equals("broadcast") ? Json.str(part.get("title")) : "[" + type + "]");
				}
				text = t.toString();
			} catch (RuntimeException e) {
				text = m.content;
			}
			b.append("<li>").append(f.format(new Date(m.time * 1000))).append(" ")
					.append(esc(from == null ? String.valueOf(m.from) : from.realname)).append("：").append(esc(text))
					.append("</li>\n");
		}
		if (l.isEmpty())
			b.append("<li class=\"empty\">暂无消息</li>\n");
		page(ex, "我的消息", b.append("</ul>").toString());
	}

	private void download(HttpExchange ex, Map<String, String> q) throws IOException {
		byte[] apk;
		synchronized (store) {
			apk = store.updateApk;
		}
		if (!"medcenter".equals(q.get("app")) || apk == null) {
			notFound(ex);
			return;
		}
		int from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String r = range.substring(6);
			from = (int) Math.min(apk.length, Json.num(r.substring(0, r.indexOf('-') < 0 ? r.length() : r.indexOf('-')), 0));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		int len = apk.length - from;
		ex.sendResponseHeaders(range != null ? 206 : 200, len == 0 ? -1 : len);
		OutputStream o = ex.getResponseBody();
		o.write(apk, from, len);
		o.close();
	}
}
