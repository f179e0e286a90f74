/*
 * Drives the popup as Ann through whole bumps against a local server run by Phones. The test plays
 * Bob by posting his session fields to the same server. It covers matching, confirming or
 * declining, bytes carried both ways by the returned BumpConnection, and every way a connection or
 * popup ends. The helpers build on each other: openReady waits for the bump status, and
 * bumpWithBob brings both sides to the confirm prompt. connectWithBob completes both Yes answers
 * and returns Ann's connection. It also keeps in bobsMeta what the server told Bob, so
 * bobsConnection can build his side.
 */
package com.bumptech.bumpapi;

import static com.bumptech.bumpapi.Phones.reason;
import static com.bumptech.bumpapi.Phones.text;
import static com.bumptech.bumpapi.Phones.waitFor;
import static com.bumptech.bumpapi.Phones.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The popup against the stand-in server, with a second phone (Bob) played by posting to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BumpTest {

	private Phones phones;
	private ActivityController<BumpAPI> controller;
	private BumpAPI popup;
	private SensorManager sensors;
	private Sensor accelerometer;
	private String bobsMeta;

	@Before
	public void startStandIn() throws Exception {
		phones = new Phones();
		// A fresh Phones per test, started so the popup can reach a server.
		phones.start();
	}

	@After
	public void closeAndStop() throws Exception {
		// Closes a popup that is still open before the server stops.
		if (popup != null && !popup.isFinishing()) popup.findViewById(R.id.close_window).performClick();
		phones.stop();
	}

	private void open(String key) {
		controller = Phones.open(key, "Ann", null);
		popup = controller.get();
	}

	private void openReady() throws Exception {
		open(Phones.KEY);
		// The bump status appears only once the server is reached; until then the status reads
		// warming up.
		waitForStatus(popup, R.string.bump_to_connect);
	}

	private void bumpWithBob() throws Exception {
		// Bob's session must exist before Ann bumps; otherwise her bump finds nobody and she
		// returns to the bump status, as the unmatched-bump test shows.
		phones.post("/session", "bumpid", "bob", "apikey", Phones.KEY, "myname", "Bob");
		popup.findViewById(R.id.bump_logo).performClick();
		waitForStatus(popup, R.string.bump_connecting);
		// Bob's bump is posted until the answer carries bumpmatched; "1" means it was matched with
		// Ann's bump.
		Map<String, String> bob = phones.postUntil("bumpmatched", "bumpid", "bob", "bumptimes", "1.000");
		assertEquals("1", bob.get("bumpmatched"));
		waitFor("the prompt", () -> "Connect with Bob?".equals(text(popup, R.id.confirm_prompt)));
	}

	private void waitForToast(String toast) throws Exception {
		waitFor(toast, () -> toast.equals(text(popup, R.id.notify)));
		// The toast must also be visible, not just set.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.notify_bar).getVisibility());
	}

	@Test
	public void networkLostGoesBackToWarmingAndFoundAgainToBump() throws Exception {
		openReady();
		assertEquals(View.GONE, popup.findViewById(R.id.progress).getVisibility());
		// the hands swing, rest a second and swing again
		View hand = popup.findViewById(R.id.bump_hand_right);
		// Taken when the bump status appeared; the animation running after 3 s must have started
		// more than 1000 ms later.
		long shown = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(hand.getAnimation() instanceof AnimationSet);
		assertTrue(hand.getAnimation().getStartTime() > shown + 1000);
		// Stopping the server sends the popup back to warming up with the spinner shown;
		// restarting it brings the bump status back.
		phones.stop();
		waitForStatus(popup, R.string.bump_warming_up);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.progress).getVisibility());
		phones.start();
		waitForStatus(popup, R.string.bump_to_connect);
	}

	private void addAccelerometer() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the popup opens, so an accelerometer exists when the popup registers its
		// listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	private void sample(float x) {
		// Each sample puts x on one axis and one standard gravity (9.80665 m/s²) on z; x = 0 is a
		// phone lying still.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, 0, -9.80665f }).setTimestamp(System.nanoTime()).build());
	}

	@Test
	public void accelerometerSpikeBumpsAndSendsBumptimes() throws Exception {
		addAccelerometer();
		openReady();
		phones.post("/session", "bumpid", "bob", "apikey", Phones.KEY, "myname", "Bob");
		// Forty still samples must not count as a bump.
		for (int i = 0; i < 40; i++) sample(0);
		assertEquals(popup.getString(R.string.bump_to_connect), text(popup, R.id.status));

		// A single 2 g reading on x is enough to bump.
		sample(2 * 9.80665f);
		waitForStatus(popup, R.string.bump_connecting);
		assertEquals(popup.getString(R.string.bump_please_wait), text(popup, R.id.waiting_prompt));
		// While connecting, the waiting prompt asks the user to wait and the icon's frame
		// animation runs.
		assertTrue(((AnimationDrawable) popup.findViewById(R.id.bump_icon).getBackground()).isRunning());

		// the stand-in has Ann's bump: Bob's bump is matched with it
		Map<String, String> bob = phones.postUntil("bumpmatched", "bumpid", "bob", "bumptimes", "1.000");
		assertEquals("1", bob.get("bumpmatched"));
		assertEquals("Ann", bob.get("othername"));
	}

	@Test
	public void pauseAndResumeStopAndRestartBumpDetection() throws Exception {
		addAccelerometer();
		openReady();
		// The popup listens to the accelerometer only while resumed: pause removes every listener
		// and resume registers again.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void unmatchedBumpReturnsToBumpMatchedAsksAboutTheOther() throws Exception {
		openReady();
		// Bumping before Bob's session exists goes to connecting, then back to the bump status
		// without a prompt.
		popup.findViewById(R.id.bump_logo).performClick();
		waitForStatus(popup, R.string.bump_connecting);
		waitForStatus(popup, R.string.bump_to_connect);

		bumpWithBob();
		// After a match, the signal view is shown.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.bump_signal).getVisibility());
	}

	/** Ann says Yes, then Bob; returns Ann's connection as Android hands a result over, through a Parcel. */
	private BumpConnection connectWithBob() throws Exception {
		openReady();
		bumpWithBob();
		// After Ann's Yes she waits for Bob. Bob's iconfirm 1 is posted until the answer carries
		// othermodemeta, and that ends Ann's popup with RESULT_OK.
		popup.findViewById(R.id.yes_button).performClick();
		waitFor("waiting", () -> "Waiting for Bob…".equals(text(popup, R.id.waiting_prompt)));

		bobsMeta = phones.postUntil("othermodemeta", "bumpid", "bob", "iconfirm", "1").get("othermodemeta");
		waitFor("the end", popup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

		Parcel parcel = Parcel.obtain();
		shadowOf(popup).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent result = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader, the bundle cannot find BumpConnection when it unparcels the
		// extra.
		result.setExtrasClassLoader(BumpConnection.class.getClassLoader());
		return result.getParcelableExtra(BumpAPI.EXTRA_CONNECTION);
	}

	/** Bob's connection, from what the stand-in told him, in the form a Parcel hands it over. */
	private BumpConnection bobsConnection() {
		// bobsMeta has the form otherbumpid=…&session=…&mailboxurl=…, so after splitting on & and
		// = the three values sit at indexes 1, 3 and 5.
		String[] meta = bobsMeta.split("[&=]");
		Parcel parcel = Parcel.obtain();
		// Six strings in the order CREATOR reads them: own bumpid, API key, other user's name,
		// other bumpid, session, mailbox URL. For Bob these are bob, the key, Ann, Ann's bumpid,
		// and the shared session and mailbox URL.
		for (String value : new String[] { "bob", Phones.KEY, "Ann", meta[1], meta[3], meta[5] }) parcel.writeString(value);
		parcel.setDataPosition(0);
		return BumpConnection.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void bothConfirmEndsWithTheConnection() throws Exception {
		BumpConnection connection = connectWithBob();
		assertEquals("Bob", connection.getOtherUserName());
		Parcel parcel = Parcel.obtain();
		connection.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Ann's own bumpid is kept here, and her session just below, to check Bob's meta against
		// them.
		String ann = parcel.readString();
		assertEquals(Phones.KEY, parcel.readString());
		// The other user's name, already checked through getOtherUserName.
		parcel.readString();
		assertEquals("bob", parcel.readString());
		String session = parcel.readString();
		assertEquals(phones.url("/mailbox"), parcel.readString());
		// Bob is told Ann's bumpid and the same session and mailbox URL as in Ann's connection.
		assertEquals("otherbumpid=" + ann + "&session=" + session + "&mailboxurl=" + phones.url("/mailbox"), bobsMeta);
	}

	private static class Heard implements BumpAPIListener {
		/**
		 * Thread-safe lists, since waitFor reads them on the test thread while the callbacks add
		 * to them.
		 */
		final List<String> data = new CopyOnWriteArrayList<>();
		final List<BumpDisconnectReason> ends = new CopyOnWriteArrayList<>();

		public void bumpDataReceived(byte[] bytes) {
			data.add(new String(bytes, StandardCharsets.UTF_8));
		}

		public void bumpDisconnect(BumpDisconnectReason reason) {
			ends.add(reason);
		}
	}

	@Test
	public void connectionCarriesBytesBothWaysAndDisconnectEndsBothSides() throws Exception {
		BumpConnection ann = connectWithBob();
		BumpConnection bob = bobsConnection();
		Heard annHears = new Heard(), bobHears = new Heard();
		ann.setListener(annHears);
		bob.setListener(bobHears);

		ann.send("hi Bob".getBytes(StandardCharsets.UTF_8));
		bob.send("hi Ann".getBytes(StandardCharsets.UTF_8));
		// Each side must receive exactly the other's bytes, once.
		waitFor("Ann's bytes", () -> bobHears.data.equals(List.of("hi Bob")));
		waitFor("Bob's bytes", () -> annHears.data.equals(List.of("hi Ann")));

		ann.disconnect();
		// Ann's own disconnect reports END_USER_QUIT at once, without waiting; Bob learns of it
		// through the server as END_OTHER_USER_QUIT.
		assertEquals(BumpDisconnectReason.END_USER_QUIT, annHears.ends.get(0));
		waitFor("Bob's end", () -> bobHears.ends.equals(List.of(BumpDisconnectReason.END_OTHER_USER_QUIT)));
	}

	@Test
	public void silentOtherSideIsLost() throws Exception {
		// No connection is made for Bob, so his side never answers and Ann's connection eventually
		// reports END_OTHER_USER_LOST.
		BumpConnection ann = connectWithBob();
		Heard annHears = new Heard();
		ann.setListener(annHears);
		waitFor("the loss", () -> annHears.ends.equals(List.of(BumpDisconnectReason.END_OTHER_USER_LOST)));
	}

	@Test
	public void standInGoneLosesTheNet() throws Exception {
		BumpConnection ann = connectWithBob();
		BumpConnection bob = bobsConnection();
		Heard annHears = new Heard();
		ann.setListener(annHears);
		bob.setListener(new Heard());
		// Both sides run for half a second first, so the loss Ann sees comes from the server going
		// away, not from a silent Bob.
		Thread.sleep(500);
		phones.stop();
		waitFor("the loss", () -> annHears.ends.equals(List.of(BumpDisconnectReason.END_LOST_NET)));
	}

	@Test
	public void noHereOrThereShowsWhoCanceledAndReturnsToBump() throws Exception {
		openReady();
		bumpWithBob();
		// After Ann's No she sees "You canceled" and returns to the bump status, and Bob's answer
		// reports otheruserconfirms 0.
		popup.findViewById(R.id.no_button).performClick();
		waitForToast("You canceled");
		waitForStatus(popup, R.string.bump_to_connect);
		assertEquals("0", phones.postUntil("otheruserconfirms", "bumpid", "bob").get("otheruserconfirms"));

		bumpWithBob();
		// Bob's No, posted as iconfirm 0, shows as "Bob canceled" on Ann's side.
		phones.post("/session", "bumpid", "bob", "iconfirm", "0");
		waitForToast("Bob canceled");
		waitForStatus(popup, R.string.bump_to_connect);
	}

	@Test
	public void wrongKeyFailsAndAKeyMessageShowsAsARedLine() throws Exception {
		// An unknown key ends the popup on its own with FAIL_INVALID_AUTHORIZATION.
		open("key-wrong");
		waitFor("the end", popup::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		assertEquals(BumpConnectFailedReason.FAIL_INVALID_AUTHORIZATION, reason(popup));

		open(Phones.KEY_WITH_MESSAGE);
		ViewGroup layout = popup.findViewById(R.id.api_popup);
		// For a key the server answers with a message, that message is appended as a TextView, the
		// last child of the popup layout.
		waitFor("the warning", () -> layout.getChildAt(layout.getChildCount() - 1) instanceof TextView
				&& Phones.MESSAGE.equals(((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString()));
		TextView warning = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		// 0xFFFF0000 is opaque red in ARGB.
		assertEquals(0xFFFF0000, warning.getCurrentTextColor());
	}

	@Test
	public void closeWithTheNetworkUpIsUserCanceled() throws Exception {
		openReady();
		popup.findViewById(R.id.close_window).performClick();
		// Closing once the server has been reached reports FAIL_USER_CANCELED, unlike the
		// network-unavailable result when no server is reachable.
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		assertEquals(BumpConnectFailedReason.FAIL_USER_CANCELED, reason(popup));
	}
}
