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
	// push and background: each account's push token, and the accounts' keep-alive pings
	public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
	public final List<String> pings = new ArrayList<String>();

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

	// Retail, zones and business: the stand-in's own banners (uid|version|text|hours to expiry,
	// 0: none), zone operators (op_id|name; operators' numbers start with 1100) and businesses
	// (name|security code)
	public static final String[] ADS = {
		"1|1|Harbour Cafe: two coffees for one|72",
		"2|1|Hotel Lumen: a weekend by the sea|0",
	};
	public static final int AD_VERSION = 1;
	public static final String[] OPERATORS = {
		"11001001|Harbour Cafe",
		"11001002|Hotel Lumen",
		"11001003|City Library",
	};
	public static final String[] BUSINESSES = {
		"Obletra Trading|2468",
	};
	final long startTime = System.currentTimeMillis();
	/** Each number's wallet as the server keeps it: one "value in cents|stamp|item" line each. */
	public final Map<String, List<String>> wallets = new ConcurrentHashMap<String, List<String>>();
	/** The banners tapped, as "number|uid|version". */
	public final List<String> adClicks = new ArrayList<String>();
	/** The zones joined, as "number|op_id|level|name". */
	public final List<String> zoneMembers = new ArrayList<String>();
	/** The business each number is invited to, and the one it belongs to. */
	public final Map<String, String> businessInvites = new ConcurrentHashMap<String, String>();
	public final Map<String, String> businessMembers = new ConcurrentHashMap<String, String>();

	public SimpServer() {
		operations.put("testOnline", p -> "OK");
		operations.put("getCountryList", p -> String.join("\n", COUNTRIES) + "\n");
		operations.put("bugReport", p -> {
			synchronized (bugReports) {
				bugReports.add(p.get("report"));
			}
			return "OK";
		});
		// push and background
		operations.put("reportToken", p -> {
			pushTokens.put(p.get("number"), p.get("token"));
			return "OK";
		});
		operations.put("ping", p -> {
			synchronized (pings) {
				pings.add(p.get("number"));
			}
			return "OK";
		});

		// Calls (issue 16): signalling between accounts, audio relayed between the legs of a call,
		// echo test 345, voicemail 333, routes. "number" is the account acting; "id" a call id.
		operations.put("callNumber", p -> Integer.toString(callNumber(p.get("number"), p.get("to"), p.get("path"), p.get("from"))));
		operations.put("callAccept", p -> callAccept(p.get("number"), p.get("id")));
		operations.put("callReject", p -> callReject(p.get("number"), p.get("id")));
		operations.put("callSwitch", p -> {
			activeCall.put(digits(p.get("number")), p.get("id"));
			return "OK";
		});
		operations.put("callMerge", p -> callMerge(p.get("number"), p.get("id1"), p.get("id2"), false));
		operations.put("callTransfer", p -> callMerge(p.get("number"), p.get("to"), p.get("id"), true));
		operations.put("conferDrop", p -> conferDrop(p.get("number"), p.get("party")));
		operations.put("failVoicemail", p -> failVoicemail(p.get("number"), p.get("id")));
		operations.put("callControl", p -> {
			ringOnly.put(digits(p.get("number")), "0".equals(p.get("control")));
			return "OK";
		});
		operations.put("dtmf", p -> {
			Call c = calls.get(p.get("id"));
			if (c == null) return null;
			synchronized (c) {
				c.dtmf.append(p.get("digit"));
			}
			return "OK";
		});
		operations.put("setAudio", p -> setAudio(p.get("number"), p.get("id"), p.get("data")));
		operations.put("getAudio", p -> getAudio(p.get("number"), p.get("id"), Integer.parseInt(p.get("size"))));
		operations.put("getRouteList", p -> "1,0|0|SIMP call|" + routeVolume.getOrDefault(digits(p.get("number")) + "/0", 78) + "||0|");
		operations.put("setRouteVolume", p -> {
			routeVolume.put(digits(p.get("number")) + "/" + p.get("path"), Integer.parseInt(p.get("volume")));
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

		// Retail and wallet: the balance is the sum of the wallet's items
		operations.put("getRetail", p -> {
			List<String> items = wallets.getOrDefault(p.get("number"), new ArrayList<String>());
			long balance = 0;
			for (String item : items) {
				balance += Long.parseLong(item.split("\\|")[0]);
			}
			StringBuilder reply = new StringBuilder(AD_VERSION + "|" + balance + "\n");
			for (String item : items) {
				reply.append(item).append("\n");
			}
			return reply.toString();
		});
		operations.put("getAdList", p -> {
			StringBuilder reply = new StringBuilder(Integer.toString(ADS.length));
			for (String ad : ADS) {
				String[] a = ad.split("\\|");
				long hours = Long.parseLong(a[3]);
				String base = address() + "/ads/" + a[0];
				reply.append(',').append(a[0]).append('|').append(a[1]).append('|').append(base).append(".html|").append(base).append("_h.png|").append(base).append("_v.png|").append(hours == 0 ? 0 : startTime + hours * 3600000);
			}
			return reply.toString();
		});
		operations.put("adClicked", p -> {
			synchronized (adClicks) {
				adClicks.add(p.get("number") + "|" + p.get("uid") + "|" + p.get("version"));
			}
			return "OK";
		});

		// Zones: operators by name, joining one
		operations.put("simpZoneQuery", p -> {
			List<String> found = new ArrayList<String>();
			for (String op : OPERATORS) {
				if (op.split("\\|")[1].toLowerCase().contains(p.get("text").toLowerCase())) found.add(op);
			}
			return found.size() + "|" + OPERATORS.length + (found.isEmpty() ? "" : "|" + String.join("|", found));
		});
		operations.put("wifiAccept", p -> {
			for (String op : OPERATORS) {
				if (op.startsWith(p.get("operator") + "|")) {
					synchronized (zoneMembers) {
						zoneMembers.add(p.get("number") + "|" + p.get("operator") + "|" + p.get("level") + "|" + p.get("name"));
					}
					return op;
				}
			}
			return "";
		});

		// Business: invitations, joining, the security code challenge
		operations.put("getBusiness", p -> {
			String member = businessMembers.get(p.get("number"));
			String invite = businessInvites.get(p.get("number"));
			return (invite != null ? "1" : "0") + "|" + (member != null ? "1" : "0") + "|" + (member != null ? member : invite != null ? invite : "");
		});
		operations.put("acceptBusiness", p -> {
			String invite = businessInvites.remove(p.get("number"));
			if (invite == null) return "";
			businessMembers.put(p.get("number"), invite);
			return invite;
		});
		operations.put("businessChallenge", p -> {
			String member = businessMembers.get(p.get("number"));
			for (String business : BUSINESSES) {
				if (member != null && business.equals(member + "|" + p.get("code"))) return "1";
			}
			return "0";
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

	/** The business credits the number's wallet: the item shows in the app's wallet history. */
	public void credit(String number, long cents, String item) {
		wallets.computeIfAbsent(number, n -> new ArrayList<String>()).add(cents + "|" + System.currentTimeMillis() + "|" + item);
	}

	/** Banner images: /ads/<uid>_h.png wide, /ads/<uid>_v.png tall, one colour per banner. */
	void handleAdImage(HttpExchange ex) {
		try {
			String name = ex.getRequestURI().getPath().substring("/ads/".length());
			int uid = Integer.parseInt(name.substring(0, name.indexOf('_')));
			boolean wide = name.endsWith("_h.png");
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(wide ? 64 : 16, wide ? 16 : 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(uid == 1 ? java.awt.Color.ORANGE : java.awt.Color.BLUE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			OutputStream os = ex.getResponseBody();
			os.write(png.toByteArray());
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/**
	 * Starts a server on the loopback address; port 0 takes a free one.
	 */
	public static SimpServer start(int port) throws Exception {
		SimpServer s = new SimpServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.createContext("/ads/", s::handleAdImage);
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

	// ---- Calls

	/**
	 * One party of a call: its account's audio goes to every other leg of its room, and it reads
	 * its own queue. Merged calls share one room.
	 */
	public static class Leg {
		public final int id;
		public final String account;
		public final Call call;
		List<Leg> room;
		boolean ended = false;
		short[] queue = new short[0];
		/** Samples of sound (not silence) this leg has been given. */
		public long heard = 0;

		Leg(int id, String account, Call call) {
			this.id = id;
			this.account = account;
			this.call = call;
		}

		synchronized void put(short[] samples) {
			if (queue.length > 8000 * 5) return; // nobody reads: keep at most 5 s
			short[] q = new short[queue.length + samples.length];
			System.arraycopy(queue, 0, q, 0, queue.length);
			System.arraycopy(samples, 0, q, queue.length, samples.length);
			queue = q;
			notifyAll();
		}
	}

	public static class Call {
		public final int id;
		public final String from, to, dispFrom, dispTo, path;
		/** ringing, answered or ended */
		public volatile String state = "ringing";
		/** call, echo or voicemail */
		public volatile String mode = "call";
		public final StringBuilder dtmf = new StringBuilder();
		public final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		public Leg caller, callee;

		Call(int id, String from, String to, String dispFrom, String dispTo, String path) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.dispFrom = dispFrom;
			this.dispTo = dispTo;
			this.path = path;
		}
	}

	/** A voice message left on voicemail, for the account's "voicelog" chat: 8 kHz 16-bit PCM. */
	public static class VoiceMail {
		public String from;
		public long date;
		public byte[] pcm;
	}

	public final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	/** Pushes waiting for each account (the push service delivers them): call_id, call_from, ... */
	public final Map<String, List<Map<String, String>>> pushes = new ConcurrentHashMap<String, List<Map<String, String>>>();
	/** Voicemails left for each account, in order, for its "voicelog" chat. */
	public final Map<String, List<VoiceMail>> voicelog = new ConcurrentHashMap<String, List<VoiceMail>>();
	public final Map<String, String> activeCall = new ConcurrentHashMap<String, String>();
	public final Map<String, Boolean> ringOnly = new ConcurrentHashMap<String, Boolean>();
	final Map<String, Integer> routeVolume = new ConcurrentHashMap<String, Integer>();
	int lastCallId = 100;
	int lastLegId = 0;

	static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	synchronized int callNumber(String account, String to, String path, String dispFrom) {
		account = digits(account);
		to = digits(to);
		if (account.equals("") || to.equals("")) return 0;
		Call c = new Call(++lastCallId, account, to, dispFrom == null || dispFrom.equals("") ? account : dispFrom, to, path == null ? "0" : path);
		c.caller = new Leg(++lastLegId, account, c);
		c.caller.room = new ArrayList<Leg>();
		c.caller.room.add(c.caller);
		if (to.equals("345") || to.equals("333")) {
			// the service answers at once: 345 sends the caller's audio back, 333 records it for
			// the caller's own voicelog
			c.mode = to.equals("345") ? "echo" : "voicemail";
			c.state = "answered";
		} else {
			c.callee = new Leg(++lastLegId, to, c);
			c.callee.room = c.caller.room;
			c.caller.room.add(c.callee);
			Map<String, String> push = new HashMap<String, String>();
			push.put("call_id", Integer.toString(c.id));
			push.put("ip", "127.0.0.1");
			push.put("port", http == null ? "0" : Integer.toString(port()));
			push.put("call_from", account);
			push.put("call_to", to);
			push.put("call_codec", "PCM16/8000");
			push.put("call_path", c.path);
			push.put("call_d_from", c.dispFrom);
			push.put("call_d_to", to);
			pushes.computeIfAbsent(to, k -> new ArrayList<Map<String, String>>()).add(push);
		}
		calls.put(Integer.toString(c.id), c);
		return c.id;
	}

	/** The leg of call id that the account speaks on, or null when it has none left. */
	Leg leg(String account, String id) {
		Call c = id == null ? null : calls.get(id);
		if (c == null) return null;
		account = digits(account);
		if (c.caller != null && !c.caller.ended && c.caller.account.equals(account)) return c.caller;
		if (c.callee != null && !c.callee.ended && c.callee.account.equals(account)) return c.callee;
		return null;
	}

	synchronized String callAccept(String account, String id) {
		Leg l = leg(account, id);
		if (l == null) return null;
		if (l.call.state.equals("ringing")) l.call.state = "answered";
		return "OK";
	}

	/** The leg leaves its room; a room left with one party ends that party too. */
	synchronized void hangUp(Leg l) {
		l.ended = true;
		l.room.remove(l);
		synchronized (l) {
			l.notifyAll();
		}
		if (l.room.size() == 1) {
			hangUp(l.room.get(0));
		}
		Call c = l.call;
		if ((c.caller == null || c.caller.ended) && (c.callee == null || c.callee.ended) && !c.state.equals("ended")) {
			c.state = "ended";
			if (c.mode.equals("voicemail")) {
				VoiceMail v = new VoiceMail();
				v.from = c.dispFrom;
				v.date = System.currentTimeMillis();
				synchronized (c) {
					v.pcm = c.recorded.toByteArray();
				}
				voicelog.computeIfAbsent(c.to.equals("333") ? c.from : c.to, k -> new ArrayList<VoiceMail>()).add(v);
			}
		}
	}

	synchronized String callReject(String account, String id) {
		Leg l = leg(account, id);
		if (l == null) return "OK";
		hangUp(l);
		return "OK";
	}

	/**
	 * Joins the rooms of the account's calls id1 and id2; the account's leg in id2 leaves. A
	 * transfer also takes the account's leg in id1 out, leaving the other parties together.
	 */
	synchronized String callMerge(String account, String id1, String id2, boolean transfer) {
		Leg l1 = leg(account, id1);
		Leg l2 = leg(account, id2);
		if (l1 == null || l2 == null || l1.room == l2.room) return null;
		List<Leg> room = l1.room;
		for (Leg l : l2.room) {
			if (l != l2) {
				room.add(l);
				l.room = room;
			}
		}
		l2.ended = true;
		if (transfer) {
			l1.ended = true;
			room.remove(l1);
		}
		return "OK";
	}

	synchronized String conferDrop(String account, String party) {
		for (Call c : calls.values()) {
			for (Leg l : new Leg[] { c.caller, c.callee }) {
				if (l != null && !l.ended && Integer.toString(l.id).equals(party)) {
					hangUp(l);
					return "OK";
				}
			}
		}
		return null;
	}

	/** The callee is not reached: the caller's audio is recorded for the callee's voicelog. */
	synchronized String failVoicemail(String account, String id) {
		Leg l = leg(account, id);
		if (l == null || l.call.callee == null) return null;
		Leg callee = l.call.callee;
		if (!callee.ended) {
			callee.ended = true;
			callee.room.remove(callee);
		}
		l.call.mode = "voicemail";
		l.call.state = "answered";
		return "OK";
	}

	String setAudio(String account, String id, String data) {
		Leg l = leg(account, id);
		if (l == null) return null;
		byte[] b = java.util.Base64.getDecoder().decode(data == null ? "" : data);
		short[] samples = new short[b.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		}
		Call c = l.call;
		if (c.mode.equals("echo")) {
			l.put(samples);
		} else if (c.mode.equals("voicemail")) {
			synchronized (c) {
				c.recorded.write(b, 0, samples.length * 2);
			}
		} else if (c.state.equals("answered")) {
			List<Leg> room;
			synchronized (this) {
				room = new ArrayList<Leg>(l.room);
			}
			for (Leg other : room) {
				if (other != l) other.put(samples);
			}
		}
		return "OK";
	}

	/**
	 * Reply: "state|parties|number:party,..." then a line of base64 PCM, up to size samples (waits
	 * up to 200 ms for them; an empty line is silence). Unknown or ended legs get 404.
	 */
	String getAudio(String account, String id, int size) {
		Leg l = leg(account, id);
		if (l == null) return null;
		short[] out;
		synchronized (l) {
			long end = System.currentTimeMillis() + 200;
			while (l.queue.length < size && !l.ended && System.currentTimeMillis() < end) {
				try {
					l.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			if (l.ended) return null;
			int n = Math.min(size, l.queue.length);
			out = new short[n];
			System.arraycopy(l.queue, 0, out, 0, n);
			for (int i = 0; i < n; i++) {
				if (out[i] != 0) l.heard++;
			}
			short[] q = new short[l.queue.length - n];
			System.arraycopy(l.queue, n, q, 0, q.length);
			l.queue = q;
		}
		byte[] b = new byte[out.length * 2];
		for (int i = 0; i < out.length; i++) {
			b[2 * i] = (byte) out[i];
			b[2 * i + 1] = (byte) (out[i] >> 8);
		}
		StringBuilder parties = new StringBuilder();
		int count;
		synchronized (this) {
			count = l.room.size();
			for (Leg p : l.room) {
				if (parties.length() > 0) parties.append(',');
				parties.append(p.account).append(':').append(p.id);
			}
		}
		if (l.call.mode.equals("echo") || l.call.mode.equals("voicemail")) count = 2;
		return l.call.state + "|" + count + "|" + parties + "\n" + java.util.Base64.getEncoder().encodeToString(b);
	}

	public static void main(String[] args) throws Exception {
		SimpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("SIMP server stand-in on " + s.address());
	}
}
