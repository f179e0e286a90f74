/*
 * BumpServer: a stand-in for the bump matching server, so that the library can run and be tested on
 * this machine. It is not the real server. It keeps everything in memory, listens on 127.0.0.1 only
 * and speaks the protocol that the client's InternetComms and BumpConnection use:
 *   GET  /directory  answers "SESSIONURL,SERVERTIME"
 *   POST /session    a phone's records (multipart); answers the records changed for that phone
 *   POST /mailbox    a BumpConnection's sends and long polls
 *
 * java stubs/BumpServer.java PORT [--window SECONDS] [--timeout SECONDS] [--keys FILE] [KEY[=MESSAGE] ...]
 *   --window   how far apart two bumps may be to match (default 3)
 *   --timeout  how long a mailbox phone may go unheard before the other gets othertimedout (default 15)
 *   --keys     a file of accepted API keys, one KEY[=MESSAGE] a line; keys may also follow as arguments
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class BumpServer {

	/** How long a mailbox poll is held for a payload, well under the client's 60 s timeout. */
	static final long POLL_HOLD_MS = 25000;

	static class Phone {
		final String bumpid;
		final Map<String, String> records = new HashMap<>();
		final Map<String, byte[]> answer = new LinkedHashMap<>();
		boolean authorized;
		long bumpAt = -1;
		Phone other;
		int confirms = -1;

		Phone(String bumpid) {
			this.bumpid = bumpid;
		}

		void tell(String name, Object value) {
			answer.put(name, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	static class Side {
		final List<byte[]> inbox = new ArrayList<>();
		long heardAt = System.currentTimeMillis();
		int polling;
	}

	final String base;
	final Map<String, String> keys;
	final long windowMs;
	final long timeoutMs;
	final Map<String, Phone> phones = new HashMap<>();
	final Map<String, Map<String, Side>> mailboxes = new HashMap<>();
	int sessions;

	BumpServer(String base, Map<String, String> keys, long windowMs, long timeoutMs) {
		this.base = base;
		this.keys = keys;
		this.windowMs = windowMs;
		this.timeoutMs = timeoutMs;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Map<String, String> keys = new HashMap<>();
		double window = 3, timeout = 15;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--window")) window = Double.parseDouble(args[++i]);
			else if (args[i].equals("--timeout")) timeout = Double.parseDouble(args[++i]);
			else if (args[i].equals("--keys")) {
				for (String line : Files.readAllLines(Path.of(args[++i]))) addKey(keys, line.trim());
			}
			else addKey(keys, args[i]);
		}
		BumpServer bump = new BumpServer("http://127.0.0.1:" + port, keys, (long) (window * 1000), (long) (timeout * 1000));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/directory", ex -> reply(ex, 200, (bump.base + "/session," + now()).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/session", ex -> bump.answer(ex, false));
		server.createContext("/mailbox", ex -> bump.answer(ex, true));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("BumpServer listening on " + bump.base + "/directory");
	}

	static void addKey(Map<String, String> keys, String entry) {
		if (entry.isEmpty()) return;
		int eq = entry.indexOf('=');
		keys.put(eq < 0 ? entry : entry.substring(0, eq), eq < 0 ? "" : entry.substring(eq + 1));
	}

	static String now() {
		return String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0);
	}

	void answer(HttpExchange ex, boolean mailbox) throws IOException {
		try {
			Map<String, byte[]> parts = parts(ex);
			List<Map.Entry<String, byte[]>> fields;
			synchronized (this) {
				fields = mailbox ? mailbox(parts) : session(parts);
			}
			if (fields == null) reply(ex, 404, new byte[0]);
			else reply(ex, 200, frame(fields));
		} catch (InterruptedException | RuntimeException e) {
			reply(ex, 400, new byte[0]);
		}
	}

	/** One phone's heartbeat: take its records, then answer what changed for it. */
	List<Map.Entry<String, byte[]>> session(Map<String, byte[]> parts) {
		String bumpid = text(parts.get("bumpid"));
		if (bumpid == null) return null;
		Phone phone = phones.computeIfAbsent(bumpid, Phone::new);
		for (Map.Entry<String, byte[]> part : parts.entrySet()) phone.records.put(part.getKey(), text(part.getValue()));
		long now = System.currentTimeMillis();

		if (parts.containsKey("apikey")) {
			String message = keys.get(phone.records.get("apikey"));
			phone.authorized = message != null;
			phone.tell("apiauthresponse", phone.authorized ? "ok" : "fail");
			if (message != null && !message.isEmpty()) phone.tell("apiauthmessage", message);
		}
		if ("1".equals(text(parts.get("goodbye")))) {
			phone.bumpAt = -1;
			phone.other = null;
		}
		if (parts.containsKey("bumptimes")) bump(phone, now);
		else if (phone.bumpAt >= 0 && now - phone.bumpAt > windowMs) {
			phone.bumpAt = -1;
			phone.tell("bumpmatched", 0);
			phone.tell("againmessage", "No one bumped with you. Bump again!");
		}
		if (parts.containsKey("iconfirm") && phone.other != null) confirm(phone, Integer.parseInt(phone.records.get("iconfirm")));

		phone.tell("servertime", now());
		List<Map.Entry<String, byte[]>> fields = new ArrayList<>();
		for (Map.Entry<String, byte[]> field : phone.answer.entrySet()) fields.add(Map.entry(field.getKey(), field.getValue()));
		phone.answer.clear();
		return fields;
	}

	/** A new bump: match it with another phone's unmatched bump within the window, or keep it waiting. */
	void bump(Phone phone, long now) {
		phone.other = null;
		phone.bumpAt = now;
		if (!phone.authorized) return;
		for (Phone other : phones.values()) {
			if (other != phone && other.authorized && other.bumpAt >= 0 && Math.abs(now - other.bumpAt) <= windowMs) {
				pair(phone, other);
				pair(other, phone);
				return;
			}
		}
	}

	void pair(Phone phone, Phone other) {
		phone.bumpAt = -1;
		phone.other = other;
		phone.confirms = -1;
		phone.tell("othername", other.records.getOrDefault("myname", ""));
		phone.tell("bumpmatched", 1);
	}

	/** A phone's answer reaches the other; when both said yes, both get one new mailbox session. */
	void confirm(Phone phone, int confirms) {
		Phone other = phone.other;
		phone.confirms = confirms;
		other.tell("otheruserconfirms", confirms);
		if (confirms == 1 && other.confirms == 1) {
			String session = "s" + (++sessions);
			Map<String, Side> box = new HashMap<>();
			box.put(phone.bumpid, new Side());
			box.put(other.bumpid, new Side());
			mailboxes.put(session, box);
			for (Phone p : new Phone[] { phone, other }) {
				p.tell("othermodemeta", "otherbumpid=" + p.other.bumpid + "&session=" + session + "&mailboxurl=" + base + "/mailbox");
			}
		}
	}

	/** A BumpConnection's post: queue its payload for the other phone; a poll waits for the other's. */
	List<Map.Entry<String, byte[]>> mailbox(Map<String, byte[]> parts) throws InterruptedException {
		Map<String, Side> box = mailboxes.get(text(parts.get("apisession")));
		String bumpid = text(parts.get("bumpid"));
		if (box == null || !box.containsKey(bumpid)) return null;
		Side me = box.get(bumpid);
		Side other = null;
		for (Map.Entry<String, Side> side : box.entrySet()) if (!side.getKey().equals(bumpid)) other = side.getValue();
		me.heardAt = System.currentTimeMillis();

		List<Map.Entry<String, byte[]>> fields = new ArrayList<>();
		if (parts.containsKey("mypayload")) {
			other.inbox.add(parts.get("mypayload"));
			notifyAll();
		}
		if (parts.containsKey("nopoll")) {
			fields.add(Map.entry("servertime", now().getBytes(StandardCharsets.UTF_8)));
			return fields;
		}
		long until = System.currentTimeMillis() + POLL_HOLD_MS;
		me.polling++;
		while (me.inbox.isEmpty() && alive(other) && System.currentTimeMillis() < until) wait(200);
		me.polling--;
		me.heardAt = System.currentTimeMillis();

		for (byte[] payload : me.inbox) fields.add(Map.entry("otherpayload", payload));
		me.inbox.clear();
		if (fields.isEmpty() && !alive(other)) fields.add(Map.entry("othertimedout", "1".getBytes(StandardCharsets.UTF_8)));
		else if (fields.isEmpty()) fields.add(Map.entry("servertime", now().getBytes(StandardCharsets.UTF_8)));
		return fields;
	}

	boolean alive(Side side) {
		return side.polling > 0 || System.currentTimeMillis() - side.heardAt < timeoutMs;
	}

	static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body, by name, as the client writes them. */
	static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int at = body.indexOf(boundary);
		while (at >= 0 && !body.startsWith("--", at + boundary.length())) {
			int headEnd = body.indexOf("\r\n\r\n", at);
			int next = body.indexOf(boundary, headEnd + 4);
			if (headEnd < 0 || next < 0) break;
			String head = body.substring(at, headEnd);
			int name = head.indexOf("name=\"") + 6;
			parts.put(head.substring(name, head.indexOf('"', name)), body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			at = next;
		}
		return parts;
	}

	/** "AA", the header's length + 1 as 8 digits, a byte, "name,size;...", a byte, then each field's bytes. */
	static byte[] frame(List<Map.Entry<String, byte[]>> fields) {
		StringBuilder header = new StringBuilder();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> field : fields) {
			if (header.length() > 0) header.append(';');
			header.append(field.getKey()).append(',').append(field.getValue().length);
			data.writeBytes(field.getValue());
		}
		byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(String.format("AA%08dB", head.length + 1).getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(head);
		out.write('B');
		out.writeBytes(data.toByteArray());
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
