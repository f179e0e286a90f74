/*
 * Runs the popup against a local HttpServer: /directory hands out the /session address, and
 * /session records every posted body and replies with whatever answer the current test set. The
 * scripted answers lack the expected tag, carry no field, or break off mid-body. The tests check
 * that the popup keeps posting, stays in warming up, and reports the cut answer. They also check
 * that the connection's mailbox polling delivers no data from any of these answers.
 */
package com.bumptech.bumpapi;

import static com.bumptech.bumpapi.Phones.text;
import static com.bumptech.bumpapi.Phones.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.bumptech.bumpapi.http.AndroidHttpImpl;
import com.bumptech.bumpapi.http.HttpJob;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The popup's session against a server whose answers each test scripts: answers that are broken,
 * empty or cut short must neither stop the heartbeat nor be read as data.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetCommsTest {

	private interface Answer {
		void send(HttpExchange ex) throws IOException;
	}

	private HttpServer server;
	private String base;
	/**
	 * Set by the test thread and read by server threads.
	 */
	private volatile Answer answer;
	private final List<String> posts = new CopyOnWriteArrayList<>();
	private volatile int directoryAsked;
	private BumpAPI popup;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/directory", ex -> {
			directoryAsked++;
			reply(ex, base + "/session,1000.000");
		});
		server.createContext("/session", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer.send(ex);
		});
		server.start();
		// The popup finds the directory through this property; a fresh InternetComms is made only
		// after the property is set.
		System.setProperty("bumpapi.directory", base + "/directory");
		InternetComms.getFreshInstance();
	}

	@After
	public void closeAndStop() {
		if (popup != null) popup.findViewById(R.id.close_window).performClick();
		server.stop(0);
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The content length is the exact byte count, so the client reads a complete body.
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body as far as the given text, then the connection drops. */
	private static Answer cutAfter(String body) {
		return ex -> {
			// A length of 0 makes HttpServer send the body chunked. The flush gets the partial
			// text to the client, and the exception aborts the exchange before the final chunk.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
			ex.getResponseBody().flush();
			throw new IOException("cut");
		};
	}

	private void open(Answer sessionAnswer) {
		answer = sessionAnswer;
		popup = Phones.open(Phones.KEY, "Ann", null).get();
	}

	@Test
	public void threeAnswersWithoutTheTagAskTheDirectoryAgain() throws Exception {
		open(ex -> reply(ex, "XX"));
		// Answers without the expected tag end with the popup asking the directory again.
		waitFor("the directory again", () -> directoryAsked >= 2);
	}

	@Test
	public void answerWithNoFieldKeepsTheHeartbeatGoing() throws Exception {
		open(ex -> reply(ex, "AA00000000B"));
		// A second post shows that the heartbeat continued; the status must still read warming up.
		waitFor("a second post", () -> posts.size() >= 2);
		assertEquals(popup.getString(R.string.bump_warming_up), text(popup, R.id.status));
	}

	@Test
	public void answerCutShortIsReportedNotReadAsData() throws Exception {
		open(cutAfter("AA00000013Bservertime,5B"));
		waitFor("the error report", () -> posts.size() >= 2);
		assertEquals(popup.getString(R.string.bump_warming_up), text(popup, R.id.status));
		// The second post is the error report: a multipart field named error whose value starts
		// with bumpversion=G_API0.4& and contains the InetCom_519 text.
		String report = posts.get(1);
		assertTrue(report, report.contains("name=\"error\"\r\n\r\nbumpversion=G_API0.4&")
				&& report.contains("&err=InetCom_519:error handling server response"));
	}

	@Test
	public void plainBodyIsPostedAsItIs() throws Exception {
		answer = ex -> reply(ex, "ok");
		// Calls AndroidHttpImpl directly: the request body must arrive exactly as set.
		HttpJob job = new HttpJob(base + "/session", 5000, false);
		job.setRequestBody("a=1&b=2".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = new AndroidHttpImpl().doRequest(job)) {
			in.readAllBytes();
		}
		assertEquals(List.of("a=1&b=2"), posts);
	}

	@Test
	public void mailboxAnswersCutShortOrWithNoFieldArePolledPast() throws Exception {
		// then a wrong tag, on which the connection stops polling
		List<Answer> answers = new CopyOnWriteArrayList<>(List.of(cutAfter("AA00000015Botherpayload,5Bhi"),
				ex -> reply(ex, "AA00000000B"), ex -> reply(ex, "XX")));
		// Each mailbox request consumes the next scripted answer, in order.
		server.createContext("/mailbox", ex -> answers.remove(0).send(ex));
		Parcel parcel = Parcel.obtain();
		// Ann's connection fields: own bumpid ann, the key, other name Bob, other bumpid bob,
		// session s1, and this server's mailbox URL.
		for (String value : new String[] { "ann", Phones.KEY, "Bob", "bob", "s1", base + "/mailbox" }) parcel.writeString(value);
		parcel.setDataPosition(0);
		List<byte[]> heard = new CopyOnWriteArrayList<>();
		BumpConnection.CREATOR.createFromParcel(parcel).setListener(new BumpAPIListener() {
			public void bumpDataReceived(byte[] data) {
				heard.add(data);
			}

			public void bumpDisconnect(BumpDisconnectReason reason) {
			}
		});
		waitFor("three polls", answers::isEmpty);
		// Runs any data callback posted to the main looper before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, heard.size());
	}
}
