package com.bumptech.bumpapi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phones of a test: the popup as an app opens it, the stand-in server (stubs/BumpServer.java)
 * in its own process, and a second phone played by posting to the stand-in as the client does.
 */
class Phones {

	static final String KEY = "key-ok";
	static final String KEY_WITH_MESSAGE = "key-old";
	static final String MESSAGE = "This key expires soon";

	final int port;
	private Process server;

	/** Points the library at a closed port on this machine; start() brings the stand-in up there. */
	Phones() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The property is set before a fresh InternetComms instance is requested, so that instance
		// comes after the directory URL has this test's port.
		System.setProperty("bumpapi.directory", url("/directory"));
		InternetComms.getFreshInstance();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	void start() throws Exception {
		// Uses the launcher of the running JVM, falling back to "java" on the PATH, and runs the
		// stub as a single source file relative to the working directory.
		String java = ProcessHandle.current().info().command().orElse("java");
		// The short two-second timeout keeps othertimedout tests fast. Merging stderr into stdout
		// means a startup error shows up as the first line in the failure message.
		server = new ProcessBuilder(java, "stubs/BumpServer.java", String.valueOf(port), "--timeout", "2",
				KEY, KEY_WITH_MESSAGE + "=" + MESSAGE).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) fail("stand-in did not start: " + line);
	}

	void stop() throws Exception {
		if (server != null) {
			// Waiting after destroy lets the process end and free the port before another test
			// starts.
			server.destroy();
			server.waitFor();
		}
	}

	static ActivityController<BumpAPI> open(String key, String name, String action) {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// nanoTime gives each opened popup a device id that differs from every earlier one.
		shadowOf(phone).setDeviceId("ann-" + System.nanoTime());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BumpAPI.class)
				.putExtra(BumpAPI.EXTRA_API_KEY, key)
				.putExtra(BumpAPI.EXTRA_USER_NAME, name);
		// A null action leaves the extra out entirely rather than storing a null.
		if (action != null) intent.putExtra(BumpAPI.EXTRA_ACTION_MSG, action);
		ActivityController<BumpAPI> controller = Robolectric.buildActivity(BumpAPI.class, intent).setup();
		// setup runs create, start and resume; idling then runs whatever those posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// Gives null when the layout has no such view.
		return view == null ? null : view.getText().toString();
	}

	static BumpConnectFailedReason reason(Activity popup) {
		// Only meaningful once the popup has set a result intent.
		return (BumpConnectFailedReason) shadowOf(popup).getResultIntent().getSerializableExtra(BumpAPI.EXTRA_REASON);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The wall-clock deadline with 50 ms sleeps allows about 200 checks. Idling first lets
		// queued callbacks update the views before each check.
		long until = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static void waitForStatus(Activity popup, int status) throws InterruptedException {
		// Resolves the resource id to the exact text the status view is expected to show.
		String expected = popup.getString(status);
		waitFor(expected, () -> expected.equals(text(popup, R.id.status)));
	}

	/** One post of the second phone, as the client writes it; returns the answer's fields. */
	Map<String, String> post(String path, String... namesAndValues) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=B879ah3wiuh");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Arguments alternate name, value, name, value. Every part starts with CRLF and the
		// boundary, which matches the boundary in the Content-Type header.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.writeBytes(("\r\n--B879ah3wiuh\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i]
					+ "\"\r\n\r\n" + namesAndValues[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter ends with "--", which marks the last part.
		body.writeBytes("\r\n--B879ah3wiuh--\r\n".getBytes(StandardCharsets.UTF_8));
		conn.getOutputStream().write(body.toByteArray());

		Map<String, String> fields = new LinkedHashMap<>();
		try (InputStream in = conn.getInputStream()) {
			DataInputStream data = new DataInputStream(in);
			// The first 11 bytes are two letters, an 8-digit decimal length and one separator
			// byte. For example, "AA00000010B" gives a length of 10.
			byte[] head = new byte[11];
			data.readFully(head);
			// The declared length counts the header plus the one byte after it. So 10 means a
			// 9-byte header, and skipBytes(1) drops the trailing byte.
			byte[] header = new byte[Integer.parseInt(new String(head, 2, 8, StandardCharsets.US_ASCII)) - 1];
			data.readFully(header);
			data.skipBytes(1);
			// The header lists "name,size" pairs separated by ";", and the values follow in that
			// order. The LinkedHashMap keeps that order, and a repeated name keeps only its last
			// value.
			for (String field : new String(header, StandardCharsets.UTF_8).split(";")) {
				String[] nameAndSize = field.split(",");
				byte[] value = new byte[Integer.parseInt(nameAndSize[1])];
				data.readFully(value);
				fields.put(nameAndSize[0], new String(value, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** Posts as the second phone until its answer holds the field, as its heartbeat would. */
	Map<String, String> postUntil(String field, String... namesAndValues) throws Exception {
		List<String> parts = new ArrayList<>(Arrays.asList(namesAndValues));
		// Makes up to 100 posts 100 ms apart, so the wait is roughly ten seconds plus the request
		// time.
		for (int i = 0; i < 100; i++) {
			Map<String, String> answer = post("/session", parts.toArray(new String[0]));
			if (answer.containsKey(field)) return answer;
			// After the first post only the first name/value pair is resent, so one-time fields
			// are not repeated on later heartbeats.
			parts = new ArrayList<>(parts.subList(0, 2));
			Thread.sleep(100);
		}
		fail("the second phone never got " + field);
		// Never reached, because fail throws; the compiler still needs a return.
		return null;
	}
}
