// Stand-in for the SIMP server, which can't be had: a small HTTP server with in-memory state that
// answers the operations SIMPBackgroundService.request() posts (POST /<operation>, form fields,
// plain-text UTF-8 reply; an unknown operation gets 404).
package net.obletra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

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
	java.util.concurrent.ScheduledExecutorService ticker;
	final Map<String, Function<Map<String, String>, String>> operations = new ConcurrentHashMap<String, Function<Map<String, String>, String>>();
	public final List<String> bugReports = new ArrayList<String>();
	// push and background: each account's push token, and the accounts' keep-alive pings
	public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
	public final List<String> pings = new ArrayList<String>();
	/** The accounts on a device (ttids) that take their news by push (setFireOn): a new message for one queues a push. */
	public final Set<Integer> fireOn = ConcurrentHashMap.newKeySet();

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
	/** When each ttid was last seen: registered or signed in. */
	final Map<Integer, Long> seen = new ConcurrentHashMap<Integer, Long>();
	/** The ttids logged in, and the number each device has active ("0": none). */
	public final List<Integer> sessions = new ArrayList<Integer>();
	public final Map<String, String> activeSessions = new ConcurrentHashMap<String, String>();
	/** The text messages the server sent to each number, last one last. */
	public final Map<String, List<String>> sms = new ConcurrentHashMap<String, List<String>>();
	int nextTtid = 1000;
	final java.util.Random random = new java.util.Random();

	// ---- Chats and messages (issue: chats): chats by server id, their members by number; each
	// account's undelivered events (one form-encoded line each) by its number, handed out by getEvents.

	/**
	 * One chat: its members (numbers), kept messages (their form fields) and who archived it.
	 */
	static class Chat {
		String id;
		String creator;
		String business;
		String subject;
		String meta;
		String type;
		final List<String> members = new ArrayList<String>();
		final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
		final List<String> archived = new ArrayList<String>();
		/** Tags set through settag.cgi (tiles: ReadOnly:<number>, TileBG, TileWarning). */
		final Map<String, String> tags = new HashMap<String, String>();
	}

	final Map<String, Chat> chats = new HashMap<String, Chat>();
	final Map<String, List<String>> events = new HashMap<String, List<String>>();
	int lastChat = 0;
	long lastBroadcast = 0;

	/**
	 * Queues an event for the account: name, value pairs, form-encoded on one line.
	 */
	void queue(String number, String... fields) {
		StringBuilder line = new StringBuilder();
		try {
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (line.length() > 0) line.append('&');
				line.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		List<String> list = events.get(number);
		if (list == null) {
			list = new ArrayList<String>();
			events.put(number, list);
		}
		list.add(line.toString());
	}

	/**
	 * The chat's fields as a member sees them: the other members are its contacts.
	 */
	String[] chatFields(Chat c, String member, String... more) {
		List<String> others = new ArrayList<String>(c.members);
		others.remove(member);
		List<String> fields = new ArrayList<String>(Arrays.asList("chat", c.id, "from", c.creator, "business", c.business, "contacts", String.join(",", others), "subject", c.subject, "meta", c.meta, "type", c.type));
		fields.addAll(Arrays.asList(more));
		return fields.toArray(new String[0]);
	}

	String[] join(String[] a, String... b) {
		List<String> all = new ArrayList<String>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new String[0]);
	}

	/**
	 * A notice to every account the server knows, shown as a banner.
	 */
	public synchronized void broadcast(String text) {
		lastBroadcast++;
		for (String number : new ArrayList<String>(events.keySet())) queue(number, "ev", "broadcast", "id", Long.toString(lastBroadcast), "text", text);
	}

	/**
	 * The chat of that id; "voicelog" and "voicelog_business_0" name each account's own voice log
	 * (recordings and voicemail), made on first use.
	 */
	synchronized Chat chat(String id, String number) {
		if (id == null || !id.startsWith("voicelog")) return chats.get(id);
		Chat c = chats.get(id + "/" + number);
		if (c == null) {
			c = new Chat();
			c.id = id;
			c.creator = number;
			c.business = id.equals("voicelog") ? "0" : "1";
			c.subject = "voicelog";
			c.meta = "";
			c.type = "1";
			c.members.add(number);
			chats.put(id + "/" + number, c);
		}
		return c;
	}

	void chatOperations() {
		operations.put("getChatTypes", p -> "1,SIMP,Chat with SIMP users\n2,SMS,Text messages\n3,Memo,Notes to yourself\n9999,Apps,Find an app for the chat\n");
		// A device may choose the id ("chat"): a chat of that id already there stays as it is.
		operations.put("createChat", p -> {
			synchronized (this) {
				if (chats.containsKey(p.get("chat"))) return p.get("chat");
				Chat c = new Chat();
				c.id = p.containsKey("chat") ? p.get("chat") : "c" + (++lastChat);
				c.creator = p.get("number");
				c.business = p.getOrDefault("business", "0");
				c.subject = p.getOrDefault("subject", "");
				c.meta = p.getOrDefault("meta", "");
				c.type = p.getOrDefault("type", "1");
				c.members.add(c.creator);
				for (String n : p.getOrDefault("contacts", "").split(",")) if (!n.equals("") && !c.members.contains(n)) c.members.add(n);
				chats.put(c.id, c);
				for (String n : c.members) if (!n.equals(c.creator)) queue(n, join(chatFields(c, n), "ev", "chat"));
				return c.id;
			}
		});
		operations.put("message", p -> {
			synchronized (this) {
				Chat c = chat(p.get("chat"), p.get("number"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				if (hold(p)) return "OK";
				fireMonitors(c, "contains", p.get("number"), p.get("text"));
				Map<String, String> m = new HashMap<String, String>(p);
				m.put("date", Long.toString(System.currentTimeMillis()));
				c.messages.add(m);
				for (String n : c.members) {
					// a personal note stays with its writer
					if (n.equals(p.get("number")) || p.getOrDefault("meta", "").contains(">PN>")) continue;
					queue(n, join(chatFields(c, n), "ev", "msg", "from", p.get("number"), "mid", p.get("mid"), "text", p.get("text"), "date", m.get("date"),
							"expiry", p.getOrDefault("expiry", "0"), "parent", p.getOrDefault("parent", "0"), "pass", p.getOrDefault("pass", ""), "attempts", p.getOrDefault("attempts", "0"), "meta", p.getOrDefault("meta", "")));
					if (fireOn.stream().anyMatch(t -> ttids.get(t) != null && n.equals(ttids.get(t).number))) pushSync(n);
					// the sender learns whom it went to (a "sent" receipt)
					queue(p.get("number"), join(chatFields(c, p.get("number")), "ev", "rec", "mid", p.get("mid"), "number", n, "type", "3", "time", Long.toString(System.currentTimeMillis() / 1000)));
				}
				return "OK";
			}
		});
		// Handing a message to its recipient is its delivery: the sender gets the delivered receipt.
		operations.put("getEvents", p -> {
			synchronized (this) {
				String number = p.get("number");
				List<String> list = events.put(number, new ArrayList<String>());
				if (list == null) return "";
				for (String line : list) {
					Map<String, String> ev;
					try {
						ev = parse(line);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					if (ev.get("ev").equals("msg")) {
						queue(ev.get("from"), "ev", "rec", "chat", ev.get("chat"), "mid", ev.get("mid"), "number", number, "type", "0", "time", Long.toString(System.currentTimeMillis() / 1000));
					}
				}
				return String.join("\n", list) + "\n";
			}
		});
		operations.put("readMessages", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				List<String> mids = Arrays.asList(p.get("mids").split(","));
				fireMonitors(c, "read", p.get("number"), "");
				for (Map<String, String> m : c.messages) {
					if (mids.contains(m.get("mid")) && !m.get("number").equals(p.get("number"))) {
						queue(m.get("number"), join(chatFields(c, m.get("number")), "ev", "rec", "mid", m.get("mid"), "number", p.get("number"), "type", "1", "time", Long.toString(System.currentTimeMillis() / 1000)));
					}
				}
				return "OK";
			}
		});
		operations.put("replaceIM", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				for (Map<String, String> m : c.messages) {
					if (m.get("mid").equals(p.get("mid")) && m.get("number").equals(p.get("number"))) {
						m.put("text", p.get("text"));
						for (String n : c.members) if (!n.equals(p.get("number"))) queue(n, join(chatFields(c, n), "ev", "edit", "mid", p.get("mid"), "text", p.get("text")));
						return "OK";
					}
				}
				return null;
			}
		});
		operations.put("typing", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				for (String n : c.members) if (!n.equals(p.get("number"))) queue(n, join(chatFields(c, n), "ev", "typing", "from", p.get("number")));
				return "OK";
			}
		});
		operations.put("deleteChat", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				c.members.remove(p.get("number"));
				return "OK";
			}
		});
		// Chat tiles: settag.cgi on the chat service's web host (GET: v, profile, cid, tag, value)
		// keeps the tag on the chat and hands it to the other members.
		operations.put("settag.cgi", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("cid"));
				if (c == null || !c.members.contains(p.get("profile"))) return null;
				c.tags.put(p.get("tag"), p.get("value"));
				for (String n : c.members) if (!n.equals(p.get("profile"))) queue(n, join(chatFields(c, n), "ev", "tag", "tag", p.get("tag"), "value", p.get("value")));
				return "OK";
			}
		});
		operations.put("archiveChat", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				c.archived.remove(p.get("number"));
				if (p.get("on").equals("1")) c.archived.add(p.get("number"));
				return "OK";
			}
		});
	}

	// ---- Files (issue: attachments): uploads in base64 chunks, offered to the chat's other
	// members once whole, downloaded in chunks; the storage locations; images served over HTTP
	// GET at /images/<name> for button images in messages.

	/**
	 * One uploaded file: its bytes, thumbnail and the fields of the message it belongs to.
	 */
	public static class StoredFile {
		public long id;
		public String name;
		public long size;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		public byte[] thumb = new byte[0];
		public Map<String, String> fields;
		public final List<String> acceptedBy = new ArrayList<String>();
	}

	public final Map<Long, StoredFile> files = new ConcurrentHashMap<Long, StoredFile>();
	public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, String> fileLocations = new ConcurrentHashMap<String, String>();
	long lastFile = 0;

	void fileOperations() {
		operations.put("uploadFile", p -> {
			synchronized (this) {
				Chat c = chat(p.get("chat"), p.get("number"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				StoredFile f = files.get(Long.parseLong(p.get("file")));
				if (f == null) {
					f = new StoredFile();
					f.id = ++lastFile;
					f.name = p.get("name");
					f.size = Long.parseLong(p.get("size"));
					f.fields = new HashMap<String, String>(p);
					f.thumb = Base64.getDecoder().decode(p.getOrDefault("thumb", ""));
					files.put(f.id, f);
				}
				if (Long.parseLong(p.get("offset")) == f.data.size()) f.data.writeBytes(Base64.getDecoder().decode(p.get("data")));
				if (f.data.size() >= f.size && !f.fields.containsKey("offered")) {
					f.fields.put("offered", "1");
					String meta = p.getOrDefault("meta", "") + ">OFFERINFO<" + f.id + ">SIZE:" + f.size + " B>";
					for (String n : c.members) {
						if (n.equals(p.get("number"))) continue;
						queue(n, join(chatFields(c, n), "ev", "file", "from", p.get("number"), "mid", p.get("mid"), "parent", p.getOrDefault("parent", "0"), "file", Long.toString(f.id), "name", f.name,
								"date", Long.toString(System.currentTimeMillis()), "expiry", p.getOrDefault("expiry", "0"), "pass", p.getOrDefault("pass", ""), "attempts", p.getOrDefault("attempts", "0"), "meta", meta));
					}
				}
				return Long.toString(f.id);
			}
		});
		operations.put("getThumb", p -> {
			StoredFile f = files.get(Long.parseLong(p.get("file")));
			return f == null ? null : Base64.getEncoder().encodeToString(f.thumb);
		});
		// The reply: size|name
		operations.put("acceptFile", p -> {
			StoredFile f = files.get(Long.parseLong(p.get("file")));
			if (f == null || !p.getOrDefault("order", "").equals("OFFERINFO<" + f.id)) return null;
			synchronized (f.acceptedBy) {
				f.acceptedBy.add(p.get("number"));
			}
			return f.size + "|" + f.name;
		});
		operations.put("downloadFile", p -> {
			StoredFile f = files.get(Long.parseLong(p.get("file")));
			if (f == null) return null;
			byte[] all = f.data.toByteArray();
			int from = (int) Math.min(all.length, Long.parseLong(p.get("offset")));
			return Base64.getEncoder().encodeToString(Arrays.copyOfRange(all, from, (int) Math.min(all.length, from + Long.parseLong(p.get("size")))));
		});
		// Annotations of a chat's image, handed to the other members; the reply is the time in seconds
		operations.put("sendManip", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				for (String n : c.members) {
					if (!n.equals(p.get("number"))) queue(n, join(chatFields(c, n), "ev", "manip", "from", p.get("number"), "mid", p.get("mid"), "file", p.get("file"), "data", p.get("data"), "thumb", p.getOrDefault("thumb", "")));
				}
				return Long.toString(System.currentTimeMillis() / 1000);
			}
		});
		// count,id|name,...,stamp: the storage locations the accounts' files may go to
		operations.put("getFileLocations", p -> "2,1|Local storage,2|Backup storage," + System.currentTimeMillis());
		operations.put("setFileLocations", p -> {
			fileLocations.put(p.get("number") + "|" + p.get("business"), p.get("locations"));
			return "OK";
		});
		// social|business: the locations the account chose; one that chose none has the first
		operations.put("getAccountFileLocations", p -> fileLocations.getOrDefault(p.get("number") + "|0", "1") + "|" + fileLocations.getOrDefault(p.get("number") + "|1", "1"));
	}

	// ---- Message actions and chat options: recall and delete, pins, locks, polls,
	// scheduled messages (held until their time) and expiring ones (taken back at their time),
	// receipts, subject, privacy and members.

	/** How far the server's clock runs ahead of the machine's (tests move time on with it). */
	public volatile long skew = 0;
	/** Scheduled messages not yet delivered: their form fields. */
	final List<Map<String, String>> held = new ArrayList<Map<String, String>>();
	/** Poll voters: "chat|mid" to the numbers that voted. */
	final Map<String, List<String>> voters = new HashMap<String, List<String>>();

	/** Chat monitors by chat id: the owner, the monitor's mid and its "name=value" lines. */
	final Map<String, List<Map<String, String>>> monitors = new HashMap<String, List<Map<String, String>>>();

	/**
	 * A message scheduled for later is held; a chat monitor (meta ">MONITOR>") is kept as the
	 * server's rule for the chat and goes back to its owner only. True if so.
	 */
	boolean hold(Map<String, String> p) {
		if (p.getOrDefault("meta", "").contains(">MONITOR>")) {
			Map<String, String> m = new HashMap<String, String>();
			for (String line : p.get("text").split("\n")) if (line.indexOf('=') > 0) m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			m.put("owner", p.get("number"));
			m.put("mid", p.get("mid"));
			m.put("since", Long.toString(System.currentTimeMillis() + skew));
			monitors.computeIfAbsent(p.get("chat"), k -> new ArrayList<Map<String, String>>()).add(m);
			Chat c = chats.get(p.get("chat"));
			queue(p.get("number"), join(chatFields(c, p.get("number")), "ev", "msg", "from", p.get("number"), "mid", p.get("mid"), "text", p.get("text"), "date", m.get("since"), "expiry", "0", "parent", "0", "pass", "", "attempts", "0", "meta", p.get("meta")));
			return true;
		}
		if (Long.parseLong(p.getOrDefault("schedule", "0")) <= System.currentTimeMillis() + skew) return false;
		held.add(new HashMap<String, String>(p));
		return true;
	}

	/**
	 * Runs the chat's monitors of the kind: "read" and "downloaded" when their contact (param_1)
	 * read or downloaded, "contains" when a message from another holds param_1, "noactivity"
	 * from tick. A monitor sends its message into its target chat (only to its owner when
	 * target_param_1 is 1); one not repeating goes after it fired.
	 */
	void fireMonitors(Chat c, String kind, String who, String text) {
		List<Map<String, String>> list = monitors.get(c.id);
		if (list == null) return;
		for (Map<String, String> m : new ArrayList<Map<String, String>>(list)) {
			if (!m.get("monitor").equals(kind)) continue;
			if ((kind.equals("read") || kind.equals("downloaded")) && !m.get("param_1").equals(who)) continue;
			if (kind.equals("contains") && (who.equals(m.get("owner")) || !text.contains(m.get("param_1")))) continue;
			Chat target = chats.get(m.get("target_convo_id"));
			if (target == null) continue;
			String mid = m.get("mid") + "-" + System.nanoTime();
			String now = Long.toString(System.currentTimeMillis());
			Map<String, String> sent = new HashMap<String, String>();
			sent.put("number", m.get("owner"));
			sent.put("mid", mid);
			sent.put("text", m.get("message").replace("\\n", "\n").replace("\\r", "\r"));
			sent.put("date", now);
			target.messages.add(sent);
			for (String n : target.members) {
				if (m.get("target_param_1").equals("1") && !n.equals(m.get("owner"))) continue;
				queue(n, join(chatFields(target, n), "ev", "msg", "from", m.get("owner"), "mid", mid, "text", sent.get("text"), "date", now, "expiry", "0", "parent", "0", "pass", "", "attempts", "0", "meta", m.get("target_param_2").equals("urgent") ? ">UR>" : ""));
			}
			if (m.get("repeat").equals("0")) list.remove(m);
			m.put("since", now);
		}
	}

	Map<String, String> findMessage(Chat c, String mid) {
		for (Map<String, String> m : c.messages) if (m.get("mid").equals(mid)) return m;
		return null;
	}

	/** Every member (but the one left out) gets the event about the chat. */
	void tell(Chat c, String except, String... fields) {
		for (String n : c.members) if (!n.equals(except)) queue(n, join(chatFields(c, n), fields));
	}

	/** Delivers held messages whose time came and takes back messages whose expiry passed. */
	synchronized void tick() {
		long now = System.currentTimeMillis() + skew;
		for (Map<String, String> p : new ArrayList<Map<String, String>>(held)) {
			if (Long.parseLong(p.get("schedule")) > now) continue;
			held.remove(p);
			p.put("schedule", "0");
			if ("OK".equals(operations.get("message").apply(p))) queue(p.get("number"), join(chatFields(chats.get(p.get("chat")), p.get("number")), "ev", "sent", "mid", p.get("mid"), "date", Long.toString(now)));
		}
		for (Chat c : chats.values()) {
			// a chat quiet for a noactivity monitor's seconds
			long last = 0;
			for (Map<String, String> m : c.messages) last = Math.max(last, Long.parseLong(m.get("date")));
			for (Map<String, String> m : new ArrayList<Map<String, String>>(monitors.getOrDefault(c.id, new ArrayList<Map<String, String>>()))) {
				if (m.get("monitor").equals("noactivity") && now - Math.max(last, Long.parseLong(m.get("since"))) >= 1000 * Long.parseLong(m.get("param_1"))) fireMonitors(c, "noactivity", "", "");
			}
			for (Map<String, String> m : new ArrayList<Map<String, String>>(c.messages)) {
				long expiry = Long.parseLong(m.getOrDefault("expiry", "0"));
				if (expiry <= 0 || expiry > now) continue;
				c.messages.remove(m);
				tell(c, null, "ev", "del", "mid", m.get("mid"));
			}
		}
	}

	void actionOperations() {
		// scope "all": the sender recalls it from every member; "devices": gone from the account's devices
		operations.put("deleteMessage", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				Map<String, String> m = findMessage(c, p.get("mid"));
				if (p.get("scope").equals("all")) {
					if (m == null || !m.get("number").equals(p.get("number"))) return null;
					c.messages.remove(m);
					tell(c, p.get("number"), "ev", "del", "mid", p.get("mid"));
				} else {
					queue(p.get("number"), join(chatFields(c, p.get("number")), "ev", "del", "mid", p.get("mid")));
				}
				return "OK";
			}
		});
		operations.put("setSticky", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || findMessage(c, p.get("mid")) == null) return null;
				findMessage(c, p.get("mid")).put("sticky", p.get("on"));
				tell(c, p.get("number"), "ev", "sticky", "mid", p.get("mid"), "on", p.get("on"));
				return "OK";
			}
		});
		operations.put("deleteLock", p -> {
			Account a = accounts.get(p.get("number"));
			if (a == null || a.locks.remove(p.get("mid") + "|" + p.get("chat")) == null) return null;
			return "OK";
		});
		// receipts one member sends another: pass-fail, copied, download started
		operations.put("passFail", p -> operations.get("receipt").apply(join(p, "sender", p.get("sender"), "type", "2")));
		operations.put("forwardCopy", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				Map<String, String> m = c == null ? null : findMessage(c, p.get("mid"));
				if (m == null) return null;
				return operations.get("receipt").apply(join(p, "sender", m.get("number"), "type", "9"));
			}
		});
		operations.put("receipt", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null) return null;
				queue(p.get("sender"), join(chatFields(c, p.get("sender")), "ev", "rec", "mid", p.get("mid"), "number", p.get("number"), "type", p.get("type"), "time", Long.toString(System.currentTimeMillis() / 1000)));
				if (p.get("type").equals("4")) fireMonitors(c, "downloaded", p.get("number"), "");
				return "OK";
			}
		});
		// a vote adds one to the answer's count; each member gets the counts, as results once it voted
		operations.put("votePoll", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				Map<String, String> m = c == null ? null : findMessage(c, p.get("mid"));
				if (m == null || !m.get("text").startsWith("POLL{")) return null;
				List<String> voted = voters.computeIfAbsent(c.id + "|" + m.get("mid"), k -> new ArrayList<String>());
				if (voted.contains(p.get("number"))) return "OK";
				voted.add(p.get("number"));
				String[] f = m.get("text").split("\\|", -1);
				int field = 8 + Integer.parseInt(p.get("vote"));
				f[field] = Integer.toString(Integer.parseInt(f[field]) + 1);
				m.put("text", String.join("|", f));
				for (String n : c.members) {
					f[8] = voted.contains(n) ? "1" : "0";
					queue(n, join(chatFields(c, n), "ev", "poll", "mid", m.get("mid"), "text", String.join("|", f)));
				}
				return "OK";
			}
		});
		operations.put("cancelScheduled", p -> {
			synchronized (this) {
				held.removeIf(m -> m.get("mid").equals(p.get("mid")) && m.get("number").equals(p.get("number")));
				return "OK";
			}
		});
		operations.put("changeScheduled", p -> {
			synchronized (this) {
				for (Map<String, String> m : held) if (m.get("mid").equals(p.get("mid")) && m.get("number").equals(p.get("number"))) m.put("schedule", p.get("schedule"));
				return "OK";
			}
		});
		operations.put("changeSubject", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				c.subject = p.get("subject");
				tell(c, p.get("number"), "ev", "members");
				return "OK";
			}
		});
		operations.put("changeConvoMeta", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				c.meta = p.get("meta");
				tell(c, p.get("number"), "ev", "members");
				return "OK";
			}
		});
		operations.put("addContactToChat", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number")) || c.members.contains(p.get("contact"))) return null;
				c.members.add(p.get("contact"));
				queue(p.get("contact"), join(chatFields(c, p.get("contact")), "ev", "chat"));
				tell(c, p.get("contact"), "ev", "members");
				return "OK";
			}
		});
		operations.put("kickContactFromChat", p -> {
			synchronized (this) {
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number")) || !c.members.remove(p.get("contact"))) return null;
				queue(p.get("contact"), join(chatFields(c, p.get("contact")), "ev", "kicked"));
				tell(c, null, "ev", "members");
				return "OK";
			}
		});
	}

	// Custom icons (ids from 10001: the app takes lower ones for its own): id to its owner, key
	// words, business flag and PNG (Base64).
	public final Map<Integer, String[]> icons = new ConcurrentHashMap<Integer, String[]>();
	int lastIcon = 10000;

	void iconOperations() {
		operations.put("submitIcon", p -> {
			synchronized (this) {
				if (p.getOrDefault("image", "").equals("")) return null;
				icons.put(++lastIcon, new String[] { p.get("number"), p.get("words"), p.get("business"), p.get("image") });
				return Integer.toString(lastIcon);
			}
		});
		operations.put("downloadIcon", p -> {
			String[] icon = icons.get(Integer.valueOf(p.get("id")));
			return icon == null ? null : icon[3];
		});
		operations.put("deleteIcon", p -> {
			String[] icon = icons.get(Integer.valueOf(p.get("id")));
			if (icon == null || !icon[0].equals(p.get("number"))) return null;
			icons.remove(Integer.valueOf(p.get("id")));
			return "OK";
		});
	}

	void serveImage(HttpExchange ex) {
		try {
			reply(ex, images.get(ex.getRequestURI().getPath().substring("/images/".length())), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	// Calendar: events shared through the server, "to|from|id" to their fields; holiday regions.
	public final Map<String, Map<String, String>> calendarEvents = new ConcurrentHashMap<String, Map<String, String>>();
	static final String[] REGIONS = { "US,United States", "GB,United Kingdom", "DE,Germany" };

	void calendarOperations() {
		operations.put("updateCalendarEvent", p -> {
			calendarEvents.put(p.get("to") + "|" + p.get("from") + "|" + p.get("id"), new HashMap<String, String>(p));
			return "OK";
		});
		operations.put("deleteCalendarEvent", p -> calendarEvents.remove(p.get("to") + "|" + p.get("from") + "|" + p.get("id")) == null ? null : "OK");
		operations.put("getCalendarRegions", p -> REGIONS.length + ":" + String.join(":", REGIONS));
		// the region's public holidays of this year: New Year's Day, and a national day
		operations.put("getCalendarRegionDates", p -> {
			int year = java.time.Year.now().getValue();
			String national = p.get("code").equals("US") ? "07-04,Independence Day" : p.get("code").equals("DE") ? "10-03,German Unity Day" : "12-25,Christmas Day";
			return "2:" + year + "-01-01,New Year's Day:" + year + "-" + national;
		});
	}

	/** The form fields with more name, value pairs put in. */
	Map<String, String> join(Map<String, String> p, String... more) {
		Map<String, String> all = new HashMap<String, String>(p);
		for (int i = 0; i + 1 < more.length; i += 2) all.put(more[i], more[i + 1]);
		return all;
	}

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

	// Chat apps: the stand-in's catalogue (id|title|author|description|min|max contacts). An app
	// answers in its APP chat: "install" gets its launch message (the mods script, meta >APP>), as
	// does the refresh of an app instance the chat doesn't hold yet; the hidden messages the app is sent (version, forms) are kept in appMessages.
	public static final String[] APPS = {
		"7001|Poll maker|Obletra|Ask the chat a question|1|9",
		"7002|Lunch order|Harbour Cafe|Order lunch to your desk|1|1",
	};
	/** The launch message of an app, its title at %s. */
	public static final String APP_SCRIPT = "Version:1\nAppVersion:1.0\n"
			+ "TextRect:title,0.05,0.02,0.9,0.08,-1,-16777216,0.04,center,%s\n"
			+ "FormEdit:question,0.05,0.12,0.9,0.08,-1,-16777216,0.03,none,,Your question\n"
			+ "TextRect:answer,0.05,0.22,0.9,0.08,-3355444,-16777216,0.03,left,Pick an answer\n"
			+ "ClickAction:FormSelectPopup,answer,answer,answer,Answers,,Yes:yes,No:no\n"
			+ "TextRect:send,0.05,0.34,0.4,0.08,-16711936,-16777216,0.03,center,Send\n"
			+ "ClickAction:SubmitForm,send,poll\n"
			+ "TextRect:end,0.55,0.34,0.4,0.08,-65536,-16777216,0.03,center,End\n"
			+ "ClickAction:End,end\n";
	public final List<String> appMessages = new ArrayList<String>();

	void appOperations() {
		operations.put("appQuery", p -> {
			List<String> found = new ArrayList<String>();
			for (String app : APPS) {
				String[] a = app.split("\\|");
				if (a[0].equals(p.get("text")) || a[1].toLowerCase().contains(p.get("text").toLowerCase())) {
					found.add(a[0] + "|Title=" + a[1] + "\\Author=" + a[2] + "\\Description=" + a[3] + "\\Min=" + a[4] + "\\Max=" + a[5]);
				}
			}
			return found.size() + "|" + APPS.length + (found.isEmpty() ? "" : "|" + String.join("|", found));
		});
		// a message into an APP chat goes to the app (its one other member)
		final Function<Map<String, String>, String> message = operations.get("message");
		operations.put("message", p -> {
			String reply = message.apply(p);
			synchronized (this) {
				Chat c = chat(p.get("chat"), p.get("number"));
				if (reply == null || !"APP".equals(c.meta) || c.members.size() < 2) return reply;
				synchronized (appMessages) {
					appMessages.add(p.get("text"));
				}
				// "install" gets the launch message; "\nrefresh\n<mid>\n" gets the instance <mid>'s
				String text = p.get("text");
				String mid = text.equals("install") ? c.id + "-app-" + c.messages.size() : text.startsWith("\nrefresh\n") ? text.split("\n", -1)[2] : null;
				if (mid == null) return reply;
				String app = c.members.get(1);
				String title = app;
				for (String a : APPS) {
					if (a.startsWith(app + "|")) title = a.split("\\|")[1];
				}
				String script = String.format(APP_SCRIPT, title);
				Map<String, String> m = new HashMap<String, String>();
				m.put("number", app);
				m.put("mid", mid);
				m.put("text", script);
				m.put("meta", ">APP>");
				m.put("date", Long.toString(System.currentTimeMillis()));
				c.messages.add(m);
				for (String n : c.members) {
					if (!n.equals(app)) queue(n, join(chatFields(c, n), "ev", "msg", "from", app, "mid", m.get("mid"), "text", script, "date", m.get("date"),
							"expiry", "0", "parent", "0", "pass", "", "attempts", "0", "meta", ">APP>"));
				}
				return reply;
			}
		});
	}

	// ---- SMS chats (issue: SMS chats): each account's SMS as the phones filed them (form fields),
	// and the SIM and SMS profile each number's phone declared.

	public final List<Map<String, String>> smsLog = new ArrayList<Map<String, String>>();
	public final Map<String, String> nativeImsi = new ConcurrentHashMap<String, String>();

	/** The filed SMS of the chat, their fields "mid|text|source|dlr" in order. */
	public synchronized List<String> smsOf(String chat) {
		List<String> found = new ArrayList<String>();
		for (Map<String, String> m : smsLog) if (m.get("chat").equals(chat)) found.add(m.get("mid") + "|" + m.get("text") + "|" + m.get("source") + "|" + m.get("dlr"));
		return found;
	}

	void smsOperations() {
		// Source 1: the account's SIM is in no phone of its, so the server's gateway sends it.
		operations.put("addSMS", p -> {
			synchronized (this) {
				smsLog.add(new HashMap<String, String>(p));
				if (p.get("source").equals("1")) sendSms(p.get("to"), p.get("text"));
				return "OK";
			}
		});
		operations.put("delSMS", p -> {
			synchronized (this) {
				smsLog.removeIf(m -> m.get("chat").equals(p.get("chat")) && m.get("mid").equals(p.get("mid")));
				return "OK";
			}
		});
		operations.put("submitSMSNoDLR", p -> {
			synchronized (this) {
				for (Map<String, String> m : smsLog) if (m.get("chat").equals(p.get("chat")) && m.get("mid").equals(p.get("mid"))) m.put("dlr", "none");
				return "OK";
			}
		});
		operations.put("setNativeIMSI", p -> {
			nativeImsi.put(p.get("number"), p.get("imsi") + "|" + p.get("type"));
			return "OK";
		});
	}

	public SimpServer() {
		chatOperations();
		fileOperations();
		appOperations();
		smsOperations();
		actionOperations();
		iconOperations();
		calendarOperations();
		operations.put("testOnline", p -> "OK");
		operations.put("getCountryList", p -> String.join("\n", COUNTRIES) + "\n");
		operations.put("bugReport", p -> {
			synchronized (bugReports) {
				bugReports.add(p.get("report"));
			}
			return "OK";
		});

		// Contacts, profiles, groups and awards. The acting account is "number", the other
		// one "contact"; "section" is 0 social, 1 business.
		operations.put("inviteContact", p -> agree(p));
		operations.put("acceptContact", p -> agree(p));
		operations.put("forceContact", p -> {
			agreed.add(link(p.get("number"), p.get("contact"), "0"));
			agreed.add(link(p.get("contact"), p.get("number"), "0"));
			pushSync(p.get("contact"));
			return "OK";
		});
		operations.put("deleteContact", p -> {
			agreed.remove(link(p.get("number"), p.get("contact"), p.get("section")));
			agreed.remove(link(p.get("contact"), p.get("number"), p.get("section")));
			contactGroups.remove(link(p.get("number"), p.get("contact"), p.get("section")));
			pushSync(p.get("contact"));
			return "OK";
		});
		operations.put("blockContact", p -> {
			operations.get("deleteContact").apply(p);
			blocked(p.get("number")).add(p.get("contact"));
			return "OK";
		});
		operations.put("getBlockedContacts", p -> String.join(",", blocked(p.get("number"))));
		operations.put("unblockContacts", p -> {
			for (String c : p.get("contacts").split(",")) blocked(p.get("number")).remove(c);
			return "OK";
		});
		operations.put("getContacts", p -> {
			StringBuilder out = new StringBuilder();
			for (String l : new ArrayList<String>(agreed)) {
				String[] ends = l.split("[>|]");
				if (!ends[2].equals(p.get("section"))) continue;
				if (ends[0].equals(p.get("number"))) out.append(contactLine(p.get("number"), ends[1], ends[2]));
				else if (ends[1].equals(p.get("number")) && !agreed.contains(link(ends[1], ends[0], ends[2])) && !blocked(ends[1]).contains(ends[0])) out.append(contactLine(p.get("number"), ends[0], ends[2]));
			}
			return out.toString();
		});
		operations.put("scanProfiles", p -> {
			// the phone book's numbers that use the app are invited and answered as contacts
			StringBuilder out = new StringBuilder();
			for (String line : p.get("lines").split("\n")) {
				String num = line.split(":")[0].trim();
				if (num.equals("") || num.equals(p.get("number")) || !accounts.containsKey(num) || accounts.get(num).password.equals("")) continue;
				agreed.add(link(p.get("number"), num, p.get("section")));
				out.append(contactLine(p.get("number"), num, p.get("section")));
			}
			return out.toString();
		});
		operations.put("setNewProfile", p -> {
			if (p.get("contact").equals(p.get("number"))) profiles.put(p.get("number"), p.get("data"));
			else contactProfiles.put(p.get("number") + ">" + p.get("contact"), p.get("data"));
			return "OK";
		});
		operations.put("viewProfile", p -> profiles.get(p.get("contact")));
		operations.put("getDevices", p -> devices(p.get("number")));
		operations.put("getProfileStructure", p -> String.join("\n", PROFILE_STRUCTURE) + "\n");
		operations.put("submitPAvatar", p -> {
			avatars.put(p.get("number") + ">" + p.get("contact") + "|" + p.get("type"), Base64.getDecoder().decode(p.get("data")));
			return "OK";
		});
		operations.put("alterGroup", p -> {
			groups.put(p.get("number") + ">" + p.get("id"), p.get("name") + "|" + p.get("rights") + "|" + p.get("section"));
			return "OK";
		});
		operations.put("assignGroup", p -> {
			contactGroups.put(link(p.get("number"), p.get("contact"), p.get("section")), Long.parseLong(p.get("id")));
			return "OK";
		});
		operations.put("deleteGroup", p -> {
			groups.remove(p.get("number") + ">" + p.get("id"));
			contactGroups.values().removeIf(g -> g == Long.parseLong(p.get("id")));
			return "OK";
		});
		operations.put("getAwards", p -> {
			StringBuilder out = new StringBuilder();
			for (Map.Entry<Integer, String> a : awards.entrySet()) out.append(a.getKey()).append(',').append(a.getValue()).append('\n');
			return out.toString();
		});
		operations.put("downloadAwardImages", p -> Base64.getEncoder().encodeToString(png(p.get("state").equals("on") ? 0xFFD700 : 0x808080)));
		// push and background
		operations.put("reportToken", p -> {
			pushTokens.put(p.get("number"), p.get("token"));
			return "OK";
		});
		operations.put("setFireOn", p -> {
			if (p.get("on").equals("1")) fireOn.add(Integer.valueOf(p.get("ttid")));
			else fireOn.remove(Integer.valueOf(p.get("ttid")));
			return "OK";
		});
		operations.put("ping", p -> {
			synchronized (pings) {
				pings.add(p.get("number"));
			}
			return "OK";
		});

		// Calls: signalling between accounts, audio relayed between the legs of a call,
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
			seen.put(Integer.valueOf(p.get("ttid")), System.currentTimeMillis());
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
			a.codeOk = false;
			sendSms(a.number, "Your SIMP code is " + a.code);
			return "1";
		});
		// takes the code that getRegisterCode checked, or the account's current password
		operations.put("resetPassword", p -> {
			Account a = ttids.get(Integer.parseInt(p.get("ttid")));
			if (a == null || !(a.codeOk || !a.password.equals("") && a.password.equals(p.get("old")))) return "0";
			a.password = p.get("password");
			a.code = 0;
			a.codeOk = false;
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
			seen.put(ttid, System.currentTimeMillis());
		}
		return ttid;
	}

	/**
	 * The number's devices, one "id,status,name,stamp" line each: its ttids, online (1) while in
	 * session, named as the device registered, last seen then.
	 */
	String devices(String number) {
		Map<Integer, String> found = new TreeMap<Integer, String>();
		for (Map.Entry<String, Integer> d : deviceTtids.entrySet()) {
			if (d.getKey().startsWith(number + "|")) found.put(d.getValue(), d.getKey().substring(number.length() + 1));
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<Integer, String> d : found.entrySet()) {
			boolean online;
			synchronized (sessions) {
				online = sessions.contains(d.getKey());
			}
			out.append(d.getKey()).append(',').append(online ? 1 : 0).append(',').append(d.getValue()).append(',').append(seen.getOrDefault(d.getKey(), 0L)).append('\n');
		}
		return out.toString();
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
		return addAccount(number, password, "other device");
	}

	/** As addAccount, from the named device (a SiB signs in as "SIB"). */
	public int addAccount(String number, String password, String device) {
		Account a = accounts.computeIfAbsent(number, n -> new Account());
		a.number = number;
		a.password = password;
		int ttid = ttidOf(number, device);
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
			reply(ex, png.toByteArray(), "image/png");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/**
	 * Profile fields as "id,label,type[:extras],section,max,hideBefore,hiddenByDefault,order", the
	 * lines DataProfileStructure.Item reads.
	 */
	public static final String[] PROFILE_STRUCTURE = {
		"1,Display name,text,0,1,0,0,1",
		"5,Full name,text,0,1,0,0,2",
		"9,Sex,text,0,1,0,0,3",
		"11,Occupation,text,0,1,0,0,4",
		"13,Company,text,0,1,0,0,5",
		"19,Email,email,0,1,0,0,6",
		"24,Phone,phone,0,3,0,0,7",
	};

	/** Each account's own profile lines ("flags,value"). */
	public final Map<String, String> profiles = new ConcurrentHashMap<String, String>();
	/** "owner>contact|section": the owner invited or accepted the contact. */
	public final Set<String> agreed = ConcurrentHashMap.newKeySet();
	/** "owner>contact|section": the group the owner filed the contact under. */
	public final Map<String, Long> contactGroups = new ConcurrentHashMap<String, Long>();
	/** "owner>contact": the profile lines the owner wrote for a contact. */
	public final Map<String, String> contactProfiles = new ConcurrentHashMap<String, String>();
	/** The awards there are, id to "name,description", and the ids each account holds. */
	public final Map<Integer, String> awards = new ConcurrentHashMap<Integer, String>();
	public final Map<String, List<Integer>> awarded = new ConcurrentHashMap<String, List<Integer>>();
	/** "owner>id": "name|rights|section". */
	public final Map<String, String> groups = new ConcurrentHashMap<String, String>();
	/** "owner>contact|type": the avatar PNG. */
	public final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
	final Map<String, Set<String>> blocked = new ConcurrentHashMap<String, Set<String>>();

	static String link(String owner, String contact, String section) {
		return owner + ">" + contact + "|" + (section == null ? "0" : section);
	}

	public Set<String> blocked(String owner) {
		return blocked.computeIfAbsent(owner, o -> ConcurrentHashMap.newKeySet());
	}

	String agree(Map<String, String> p) {
		if (blocked(p.get("contact")).contains(p.get("number"))) return "OK";
		agreed.add(link(p.get("number"), p.get("contact"), p.get("section")));
		pushSync(p.get("contact"));
		return "OK";
	}

	/** A push that has the account's device sync (its data carries no call). */
	void pushSync(String number) {
		Map<String, String> push = new HashMap<String, String>();
		push.put("sync", "1");
		pushes.computeIfAbsent(number, k -> new ArrayList<Map<String, String>>()).add(push);
	}

	/**
	 * "contact,group,display,profile,awards,devices" where group is the owner's group (0 when none)
	 * once both agreed, -1 while the contact has not accepted, -2 while the owner has not; the
	 * profile's lines and the devices (devices()) are URL-encoded; awards are the contact's award
	 * ids joined by ";".
	 */
	String contactLine(String owner, String contact, String section) {
		boolean mine = agreed.contains(link(owner, contact, section));
		boolean theirs = agreed.contains(link(contact, owner, section));
		long group = !theirs ? -1 : !mine ? -2 : contactGroups.getOrDefault(link(owner, contact, section), 0L);
		String profile = profiles.getOrDefault(contact, "");
		String display = contact;
		for (String l : profile.split("\n")) {
			String[] f = l.split(",", 2);
			if (f.length == 2 && f[0].matches("\\d+") && (Integer.parseInt(f[0]) & 0xFFF) == 1 && (Integer.parseInt(f[0]) & (section.equals("1") ? 0x8000 : 0x4000)) != 0) display = f[1];
		}
		try {
			return contact + "," + group + "," + URLEncoder.encode(display, "UTF-8") + "," + URLEncoder.encode(profile, "UTF-8") + ","
					+ String.join(";", awarded.getOrDefault(contact, new ArrayList<Integer>()).stream().map(String::valueOf).toArray(String[]::new)) + ","
					+ URLEncoder.encode(devices(contact), "UTF-8") + "\n";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] png(int rgb) {
		try {
			BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a server on the loopback address; port 0 takes a free one.
	 */
	public static SimpServer start(int port) throws Exception {
		SimpServer s = new SimpServer();
		s.http = loopback(port, s::handle);
		s.http.createContext("/images/", s::serveImage);
		s.http.createContext("/ads/", s::handleAdImage);
		s.http.setExecutor(Executors.newCachedThreadPool());
		s.http.start();
		s.ticker = Executors.newSingleThreadScheduledExecutor();
		s.ticker.scheduleWithFixedDelay(s::tick, 200, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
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
		ticker.shutdownNow();
		http.stop(0);
	}

	void handle(HttpExchange ex) {
		try {
			String op = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
			Function<Map<String, String>, String> f = operations.get(op);
			String reply = f == null ? null : f.apply(params);
			reply(ex, reply == null ? null : reply.getBytes("UTF-8"), "text/plain; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/**
	 * An HTTP server on the loopback address, every path to the handler; port 0 takes a free one.
	 */
	static HttpServer loopback(int port, HttpHandler handler) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", handler);
		return http;
	}

	/**
	 * Answers the exchange: 404 when out is null, else 200 with out, of the type when one is given.
	 */
	static void reply(HttpExchange ex, byte[] out, String type) throws Exception {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
		if (out != null && out.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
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
		/** When this leg's audio last came in (ms), 0 before any. */
		volatile long lastSent = 0;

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

	public final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	/** Pushes waiting for each account (the push service delivers them): call_id, call_from, ... */
	public final Map<String, List<Map<String, String>>> pushes = new ConcurrentHashMap<String, List<Map<String, String>>>();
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
				synchronized (c) {
					fileVoiceMail(c.to.equals("333") ? c.from : c.to, c.dispFrom, c.recorded.toByteArray());
				}
			}
		}
	}

	/**
	 * A voice message (8 kHz 16-bit PCM) goes into the account's voicelog chat: its record, as
	 * ActivityCall.logRecording writes one, then the audio as a .vsms file offered with it.
	 */
	synchronized void fileVoiceMail(String number, String from, byte[] pcm) {
		Chat c = chat("voicelog", number);
		long date = System.currentTimeMillis();
		String mid = "voicemail-" + date;
		String text = "Type=voicemail\nDirection=inbound\nAnswered=no\nFrom=" + from + "\nTo=" + number + "\nTime=" + date + "\nDuration=" + pcm.length / 16;
		queue(number, join(chatFields(c, number), "ev", "msg", "from", from, "mid", mid, "text", text, "date", Long.toString(date), "expiry", "0", "parent", "0", "pass", "", "attempts", "0", "meta", ">>voicelog>>"));
		StoredFile f = new StoredFile();
		f.id = ++lastFile;
		f.name = mid + ".vsms";
		f.size = pcm.length;
		f.data.writeBytes(pcm);
		f.fields = new HashMap<String, String>();
		files.put(f.id, f);
		queue(number, join(chatFields(c, number), "ev", "file", "from", from, "mid", mid + "_attach", "parent", mid, "file", Long.toString(f.id), "name", f.name, "date", Long.toString(date),
				"expiry", "0", "pass", "", "attempts", "0", "meta", ">>voicelog>>>OFFERINFO<" + f.id + ">SIZE:" + f.size + " B>"));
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

	/**
	 * A leg's link, 0 to 1000: 1000 less the milliseconds since its audio last came in; 0 for a
	 * party that sends none (one still ringing or gone); the echo and voicemail service is 1000.
	 */
	static int quality(Leg l) {
		if (l == null) return 1000;
		if (l.ended || l.lastSent == 0) return 0;
		return (int) Math.max(0, 1000 - (System.currentTimeMillis() - l.lastSent));
	}

	String setAudio(String account, String id, String data) {
		Leg l = leg(account, id);
		if (l == null) return null;
		byte[] b = java.util.Base64.getDecoder().decode(data == null ? "" : data);
		short[] samples = new short[b.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		}
		l.lastSent = System.currentTimeMillis();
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
	 * Reply: "state|parties|number:party,...|caller's quality|callee's quality" then a line of
	 * base64 PCM, up to size samples (waits up to 200 ms for them; an empty line is silence).
	 * Unknown or ended legs get 404.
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
		return l.call.state + "|" + count + "|" + parties + "|" + quality(l.call.caller) + "|" + quality(l.call.callee) + "\n" + java.util.Base64.getEncoder().encodeToString(b);
	}

	public static void main(String[] args) throws Exception {
		SimpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("SIMP server stand-in on " + s.address());
	}
}
