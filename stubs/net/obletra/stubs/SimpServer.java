// Stand-in for the SIMP server, which can't be had: a small HTTP server with in-memory state that
// answers the operations SIMPBackgroundService.request() posts (POST /<operation>, form fields,
// plain-text UTF-8 reply; an unknown operation gets 404).
package net.obletra.stubs;

import com.sun.net.httpserver.HttpExchange;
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

	void chatOperations() {
		operations.put("getChatTypes", p -> "1,SIMP,Chat with SIMP users\n2,SMS,Text messages\n3,Memo,Notes to yourself\n");
		operations.put("createChat", p -> {
			synchronized (this) {
				Chat c = new Chat();
				c.id = "c" + (++lastChat);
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
				Chat c = chats.get(p.get("chat"));
				if (c == null || !c.members.contains(p.get("number"))) return null;
				Map<String, String> m = new HashMap<String, String>(p);
				m.put("date", Long.toString(System.currentTimeMillis()));
				c.messages.add(m);
				for (String n : c.members) {
					// a personal note stays with its writer
					if (n.equals(p.get("number")) || p.getOrDefault("meta", "").contains(">PN>")) continue;
					queue(n, join(chatFields(c, n), "ev", "msg", "from", p.get("number"), "mid", p.get("mid"), "text", p.get("text"), "date", m.get("date"),
							"expiry", p.getOrDefault("expiry", "0"), "parent", p.getOrDefault("parent", "0"), "pass", p.getOrDefault("pass", ""), "attempts", p.getOrDefault("attempts", "0"), "meta", p.getOrDefault("meta", "")));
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
						queue(ev.get("from"), "ev", "rec", "chat", ev.get("chat"), "mid", ev.get("mid"), "number", number, "type", "0", "time", Long.toString(System.currentTimeMillis()));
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
				for (Map<String, String> m : c.messages) {
					if (mids.contains(m.get("mid")) && !m.get("number").equals(p.get("number"))) {
						queue(m.get("number"), join(chatFields(c, m.get("number")), "ev", "rec", "mid", m.get("mid"), "number", p.get("number"), "type", "1", "time", Long.toString(System.currentTimeMillis())));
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
				Chat c = chats.get(p.get("chat"));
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
	}

	void serveImage(HttpExchange ex) {
		try {
			byte[] out = images.get(ex.getRequestURI().getPath().substring("/images/".length()));
			ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
			if (out != null) {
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
		chatOperations();
		fileOperations();
		operations.put("testOnline", p -> "OK");
		operations.put("getCountryList", p -> String.join("\n", COUNTRIES) + "\n");
		operations.put("bugReport", p -> {
			synchronized (bugReports) {
				bugReports.add(p.get("report"));
			}
			return "OK";
		});

		// Contacts, profiles, groups and awards (issue 15). The acting account is "number", the other
		// one "contact"; "section" is 0 social, 1 business.
		operations.put("inviteContact", p -> agree(p));
		operations.put("acceptContact", p -> agree(p));
		operations.put("forceContact", p -> {
			agreed.add(link(p.get("number"), p.get("contact"), "0"));
			agreed.add(link(p.get("contact"), p.get("number"), "0"));
			return "OK";
		});
		operations.put("deleteContact", p -> {
			agreed.remove(link(p.get("number"), p.get("contact"), p.get("section")));
			agreed.remove(link(p.get("contact"), p.get("number"), p.get("section")));
			contactGroups.remove(link(p.get("number"), p.get("contact"), p.get("section")));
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
		operations.put("ping", p -> {
			synchronized (pings) {
				pings.add(p.get("number"));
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
		return "OK";
	}

	/**
	 * "contact,group,display,profile,awards" where group is the owner's group (0 when none) once
	 * both agreed, -1 while the contact has not accepted, -2 while the owner has not; the profile's
	 * lines are URL-encoded; awards are the contact's award ids joined by ";".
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
					+ String.join(";", awarded.getOrDefault(contact, new ArrayList<Integer>()).stream().map(String::valueOf).toArray(String[]::new)) + "\n";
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
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.createContext("/images/", s::serveImage);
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

	public static void main(String[] args) throws Exception {
		SimpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("SIMP server stand-in on " + s.address());
	}
}
