/*
 * Replacement for the app's back-end (stubs/server). The app talks to updates.example:1235 (line-based
 * TCP), updates.example:80 (HTTP pages, images, update files), push.pushservice.example:2195 (push
 * channel) and crashlog.example:233 (crash reports); stubs/hosts maps those hosts to 127.0.0.1 and
 * this class listens there on the same ports, doing the work on its own Store (seeded from data/*.json).
 *
 * Tests: StubServer.start() (idempotent) starts every listener in-process on daemon threads;
 * StubServer.start().store() gives the store for assertions; StubServer.stop() closes them.
 * Standalone: java -cp <classes>:stubs/server com.elbefen.stubserver.StubServer
 */
package com.elbefen.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpServer;

public class StubServer {

	public static final int MAIN_PORT = 1235, HTTP_PORT = 80, PUSH_PORT = 2195, CRASH_PORT = 233;
	/** A connection that sends nothing for this long is closed (push listeners excepted). */
	static final int IDLE_MS = 180 * 1000;
	private static final String OWNER = "stubserver-owner";

	private static StubServer instance;

	private final Store store;
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private final List<Socket> open = new ArrayList<Socket>();
	private HttpServer http;
	private Thread owner;
	private ExecutorService pool;
	/** boardcastId -> output streams of the connections listening on it. */
	private final Map<String, List<OutputStream>> listeners = new LinkedHashMap<String, List<OutputStream>>();

	private StubServer(Store store) {
		this.store = store;
	}

	/** Starts every listener once; later calls return the running instance. */
	public static synchronized StubServer start() {
		if (instance != null)
			return instance;
		// A server started by another class loader (another Robolectric sandbox) holds the ports;
		// its owner thread stops it when interrupted, and this one takes over.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (OWNER.equals(t.getName()) && t.isAlive()) {
				t.interrupt();
				try {
					t.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		StubServer s = new StubServer(Store.seeded());
		try {
			s.open();
		} catch (IOException e) {
			s.close();
			throw new IllegalStateException("stub server could not bind: " + e, e);
		}
		instance = s;
		s.owner = new Thread(OWNER) {
			public void run() {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					StubServer.stop();
				}
			}
		};
		s.owner.setDaemon(true);
		s.owner.start();
		return s;
	}

	/** Closes every listener and connection; the next start() seeds a fresh store. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.close();
			if (instance.owner != Thread.currentThread())
				instance.owner.interrupt();
			instance = null;
		}
	}

	public static synchronized StubServer instance() {
		return instance;
	}

	public Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		start();
		log("listening on 127.0.0.1 ports " + MAIN_PORT + " (main), " + HTTP_PORT + " (http), " + PUSH_PORT
				+ " (push), " + CRASH_PORT + " (crash log); seeded users:");
		for (Store.User u : instance.store.users.values())
			log("  " + u.id + " " + u.account + " / " + u.password + " " + u.realname);
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.out.println("[stubserver] " + s);
		System.out.flush();
	}

	private void open() throws IOException {
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		listen(MAIN_PORT, new Conn() {
			public void serve(Socket s) throws IOException {
				new MainConnection(StubServer.this, s).run();
			}
		});
		listen(PUSH_PORT, new Conn() {
			public void serve(Socket s) throws IOException {
				servePush(s);
			}
		});
		listen(CRASH_PORT, new Conn() {
			public void serve(Socket s) throws IOException {
				serveCrash(s);
			}
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), HTTP_PORT), 50);
		http.createContext("/", new Web(this));
		http.setExecutor(pool);
		http.start();
	}

	private synchronized void close() {
		for (ServerSocket ss : sockets)
			try {
				ss.close();
			} catch (IOException e) {
			}
		for (Socket s : open)
			try {
				s.close();
			} catch (IOException e) {
			}
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	interface Conn {
		void serve(Socket s) throws IOException;
	}

	private void listen(int port, final Conn conn) throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		sockets.add(ss);
		pool.execute(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					final Socket s;
					try {
						s = ss.accept();
					} catch (IOException e) {
						return;
					}
					synchronized (StubServer.this) {
						open.add(s);
					}
					pool.execute(new Runnable() {
						public void run() {
							try {
								s.setSoTimeout(IDLE_MS);
								conn.serve(s);
							} catch (Exception e) {
								// connection dropped or idle timeout
							} finally {
								try {
									s.close();
								} catch (IOException e) {
								}
								synchronized (StubServer.this) {
									open.remove(s);
								}
							}
						}
					});
				}
			}
		});
	}

	/** Reads one line up to LF (CR dropped); null at end of stream before any byte. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				break;
			b.write(c);
		}
		if (c == -1 && b.size() == 0)
			return null;
		byte[] a = b.toByteArray();
		int n = a.length;
		if (n > 0 && a[n - 1] == '\r')
			n--;
		return new String(a, 0, n, StandardCharsets.UTF_8);
	}

	static void writeLine(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// ---- push channel (push.pushservice.example:2195) ----

	private void servePush(Socket s) throws IOException {
		InputStream in = new java.io.BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			line = line.trim();
			if (line.startsWith("[")) {
				List<Object> req = Json.arr(line);
				if (!"reg_device".equals(Json.str(req.get(0)))) {
					writeLine(out, "-未知命令");
					continue;
				}
				String device = req.size() > 1 ? Json.str(req.get(1)) : "";
				String bcid;
				synchronized (store) {
					bcid = store.devices.get(device);
					if (bcid == null || device.isEmpty()) {
						bcid = store.token(16);
						store.devices.put(device, bcid);
					}
				}
				List<Object> r = new ArrayList<Object>();
				r.add(bcid);
				writeLine(out, "+" + Json.write(r));
			} else if (line.startsWith("listenbroadcast ")) {
				String bcid = line.substring("listenbroadcast ".length()).trim();
				if (bcid.startsWith("MPNS_"))
					bcid = bcid.substring(5);
				synchronized (listeners) {
					List<OutputStream> l = listeners.get(bcid);
					if (l == null) {
						l = new ArrayList<OutputStream>();
						listeners.put(bcid, l);
					}
					l.add(out);
				}
				synchronized (out) {
					writeLine(out, "+OK");
				}
				// From now on the client only sends keep-alive bytes ("1", no newline).
				s.setSoTimeout(0);
				try {
					while (in.read() != -1) {
					}
				} finally {
					synchronized (listeners) {
						List<OutputStream> l = listeners.get(bcid);
						if (l != null)
							l.remove(out);
					}
				}
				return;
			} else if (!line.isEmpty() && !line.matches("1+")) {
				writeLine(out, "-未知命令");
			}
		}
	}

	/** Pushes a message payload (e.g. ["new","1001"]) to the user's push channel. */
	void push(long uid, String message, boolean notice, String alert) {
		Store.User u = store.user(uid);
		Store.Push p = new Store.Push();
		p.uid = uid;
		p.message = message;
		p.boardcastId = u == null ? "" : u.boardcastId;
		String line = "+" + Json.write(Json.map("message", message, "mps",
				Json.map("appid", "com.elbefen.medicalcenter", "notice", notice, "alert", alert)));
		List<OutputStream> outs;
		synchronized (listeners) {
			List<OutputStream> l = listeners.get(p.boardcastId);
			outs = l == null ? new ArrayList<OutputStream>() : new ArrayList<OutputStream>(l);
		}
		for (OutputStream out : outs) {
			try {
				synchronized (out) {
					writeLine(out, line);
				}
				p.delivered = true;
			} catch (IOException e) {
				synchronized (listeners) {
					List<OutputStream> l = listeners.get(p.boardcastId);
					if (l != null)
						l.remove(out);
				}
			}
		}
		synchronized (store) {
			store.pushes.add(p);
		}
		log("push to " + uid + " (" + p.boardcastId + "): " + message + (p.delivered ? "" : " [not connected]"));
	}

	boolean online(String bcid) {
		synchronized (listeners) {
			List<OutputStream> l = listeners.get(bcid);
			return l != null && !l.isEmpty();
		}
	}

	// ---- crash log (crashlog.example:233) ----

	private void serveCrash(Socket s) throws IOException {
		InputStream in = new java.io.BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			List<Object> req;
			try {
				req = Json.arr(line.trim());
			} catch (RuntimeException e) {
				writeLine(out, "-数据格式错误");
				continue;
			}
			if (!"error".equals(Json.str(req.get(0))) || req.size() < 5) {
				writeLine(out, "-数据格式错误");
				continue;
			}
			Store.CrashLog c = new Store.CrashLog();
			c.pkg = Json.str(req.get(1));
			c.version = Json.str(req.get(2));
			c.header = Json.str(req.get(3));
			c.log = Json.str(req.get(4));
			c.time = System.currentTimeMillis() / 1000;
			synchronized (store) {
				store.crashLogs.add(c);
			}
			log("crash log from " + c.pkg + " " + c.version + " (" + c.log.length() + " chars)");
			writeLine(out, "+OK");
		}
	}
}
