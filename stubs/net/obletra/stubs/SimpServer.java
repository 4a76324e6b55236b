// Stand-in for the SIMP server, which can't be had: a small HTTP server with in-memory state that
// answers the operations SIMPBackgroundService.request() posts (POST /<operation>, form fields,
// plain-text UTF-8 reply; an unknown operation gets 404).
package net.obletra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class SimpServer {

	public static final int DEFAULT_PORT = 8380;

	/**
	 * Countries as "name|code|intprefix|trunkprefix|iso2|iso3|isonum", the lines CountryManager reads.
	 */
	public static final String[] COUNTRIES = {
		"United States|1|011|1|US|USA|840",
		"Canada|1|011|1|CA|CAN|124",
		"United Kingdom|44|00|0|GB|GBR|826",
		"Germany|49|00|0|DE|DEU|276",
		"France|33|00|0|FR|FRA|250",
		"Australia|61|0011|0|AU|AUS|036",
		"Japan|81|010|0|JP|JPN|392",
		"Singapore|65|000||SG|SGP|702",
	};

	HttpServer http;
	final Map<String, Function<Map<String, String>, String>> operations = new ConcurrentHashMap<String, Function<Map<String, String>, String>>();
	public final List<String> bugReports = new ArrayList<String>();

	// Accounts: numbers, registration codes, passwords, sessions
	public static class Account {
		public String number = "";
		public String country = "";
		public String password = "";
		public int code = 0;
		public boolean codeOk = false;
		/** Settings the account's devices share, lock passwords ("messageID|chatID"), presence status. */
		public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
		public final Map<String, String> locks = new ConcurrentHashMap<String, String>();
		public String status = "";
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** The account of each ttid, and the ttid of each number on each device (number + "|" + device). */
	public final Map<Integer, Account> ttids = new ConcurrentHashMap<Integer, Account>();
	final Map<String, Integer> deviceTtids = new ConcurrentHashMap<String, Integer>();
	/** The ttids logged in, and the number each device has active ("0": none). */
	public final List<Integer> sessions = new ArrayList<Integer>();
	public final Map<String, String> activeSessions = new ConcurrentHashMap<String, String>();
	/** The text messages the server sent to each number, last one last. */
	public final Map<String, List<String>> sms = new ConcurrentHashMap<String, List<String>>();
	int nextTtid = 1000;
	final java.util.Random random = new java.util.Random();

	public SimpServer() {
		operations.put("testOnline", p -> "OK");
		operations.put("getCountryList", p -> String.join("\n", COUNTRIES) + "\n");
		operations.put("bugReport", p -> {
			synchronized (bugReports) {
				bugReports.add(p.get("report"));
			}
			return "OK";
		});

		// Accounts
		operations.put("verify", p -> {
			Account a = accounts.get(p.get("number"));
			return a == null || a.password.equals("") ? "0" : a.number;
		});
		operations.put("registerFirst", p -> {
			String number = p.get("number");
			Account a = accounts.computeIfAbsent(number, n -> new Account());
			a.number = number;
			a.country = p.get("country");
			int ttid = ttidOf(number, p.get("device"));
			if (a.password.equals("")) {
				a.code = 100000 + random.nextInt(900000);
				a.codeOk = false;
				sendSms(number, "Your SIMP code is " + a.code);
			}
			return ttid + "|" + (a.password.equals("") ? 0 : 1);
		});
		operations.put("getRegisterCode", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null || a.code == 0 || a.code != Integer.parseInt(p.get("code"))) return "0";
			a.codeOk = true;
			return "1";
		});
		operations.put("getRegisterPassword", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null || !a.codeOk) return "0";
			a.password = p.get("password");
			a.code = 0;
			a.codeOk = false;
			return "1";
		});
		operations.put("getLoginPassword", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			return a != null && !a.password.equals("") && a.password.equals(p.get("password")) ? "0" : "1";
		});
		operations.put("launchSession", p -> {
			Account a = accounts.get(p.get("number"));
			if (a == null || a.password.equals("") || !a.password.equals(p.get("password"))) return "0";
			synchronized (sessions) {
				Integer ttid = Integer.valueOf(p.get("ttid"));
				if (!sessions.contains(ttid)) sessions.add(ttid);
			}
			return "1";
		});
		operations.put("setActiveSession", p -> {
			activeSessions.put(p.get("device"), p.get("number"));
			return "1";
		});
		operations.put("removeSession", p -> {
			Integer ttid = deviceTtids.get(p.get("number") + "|" + p.get("device"));
			synchronized (sessions) {
				sessions.remove(ttid);
			}
			if (p.get("number").equals(activeSessions.get(p.get("device")))) activeSessions.put(p.get("device"), "0");
			return "1";
		});
		operations.put("resetPasswordCode", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null) return null;
			a.code = 100000 + random.nextInt(900000);
			sendSms(a.number, "Your SIMP code is " + a.code);
			return Integer.toString(a.code);
		});
		operations.put("resetPassword", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null) return "0";
			a.password = p.get("password");
			return "1";
		});
		operations.put("allSyncSetting", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null) return "0";
			a.settings.put(p.get("name"), p.get("value"));
			return "1";
		});
		operations.put("setLock", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null) return "0";
			a.locks.put(p.get("messageID") + "|" + p.get("chatID"), p.get("password"));
			return "1";
		});
		operations.put("sendNewStatus", p -> {
			Account a = accounts.get(p.get("number"));
			if (a == null) return "0";
			a.status = p.get("status");
			return "1";
		});
	}

	synchronized int ttidOf(String number, String device) {
		Integer ttid = deviceTtids.get(number + "|" + device);
		if (ttid == null) {
			ttid = nextTtid++;
			deviceTtids.put(number + "|" + device, ttid);
			ttids.put(ttid, accounts.get(number));
		}
		return ttid;
	}

	public void sendSms(String number, String text) {
		sms.computeIfAbsent(number, n -> new ArrayList<String>()).add(text);
	}

	/** The last text message sent to the number, "" if none. */
	public String lastSms(String number) {
		List<String> list = sms.get(number);
		return list == null || list.isEmpty() ? "" : list.get(list.size() - 1);
	}

	/** Runs an operation as a device posts it (name, value pairs): how a test plays another account's device. */
	public String call(String op, String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		Function<Map<String, String>, String> f = operations.get(op);
		return f == null ? null : f.apply(map);
	}

	/** An account registered from another device: the other side of a chat or call in a test. */
	public int addAccount(String number, String password) {
		Account a = accounts.computeIfAbsent(number, n -> new Account());
		a.number = number;
		a.password = password;
		int ttid = ttidOf(number, "other device");
		synchronized (sessions) {
			sessions.add(ttid);
		}
		return ttid;
	}

	/**
	 * Starts a server on the loopback address; port 0 takes a free one.
	 */
	public static SimpServer start(int port) throws Exception {
		SimpServer s = new SimpServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(Executors.newCachedThreadPool());
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/**
	 * The address SIMPBackgroundService.server takes to reach this server.
	 */
	public String address() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) {
		try {
			String op = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
			Function<Map<String, String>, String> f = operations.get(op);
			String reply = f == null ? null : f.apply(params);
			byte[] out = (reply == null ? "" : reply).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Map<String, String> parse(String form) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null || form.equals("")) return map;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			map.put(name, value);
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		SimpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("SIMP server stand-in on " + s.address());
	}
}
