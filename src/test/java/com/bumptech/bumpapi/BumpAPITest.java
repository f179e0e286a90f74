/*
 * Exercises the popup while no server can be reached: what the start view shows, editing the name
 * through EditTextActivity, what closing or Back reports, and which location fixes are stored and
 * marked for sending. Each test opens the popup through Phones.open and keeps the controller, so
 * @After can close whatever is still open. Results are read from the BumpDataManager singleton,
 * where a send status of 1 is what the tests expect after a change.
 */
package com.bumptech.bumpapi;

import static com.bumptech.bumpapi.Phones.reason;
import static com.bumptech.bumpapi.Phones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The popup with no server to reach: the directory setting points at a closed port on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BumpAPITest {

	private ActivityController<BumpAPI> controller;

	@Before
	public void pointAtClosedPort() throws Exception {
		// Only constructs Phones; unlike BumpTest it never calls start.
		new Phones();
	}

	@After
	public void close() {
		// Skips popups that have already finished, such as those closed inside a test.
		if (controller != null && !controller.get().isFinishing()) {
			controller.get().findViewById(R.id.close_window).performClick();
		}
	}

	private BumpAPI open(String name, String action) {
		controller = Phones.open("key", name, action);
		return controller.get();
	}

	@Test
	public void showsPromptNameAndWarmingUp() {
		BumpAPI popup = open("Ann", "Send your card");
		assertEquals("Send your card", text(popup, R.id.start_prompt));
		assertEquals("Ann", text(popup, R.id.start_user_name));
		assertEquals("Warming up…", text(popup, R.id.status));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.progress).getVisibility());
		// Ends the first popup before the second open replaces the controller.
		close();

		popup = open("Ann", null);
		// With a null action message, the start prompt falls back to bump_default_action.
		assertEquals(popup.getString(R.string.bump_default_action), text(popup, R.id.start_prompt));
	}

	/** Edit → the editor, which starts with the shown name → a new name and the given button. */
	private static void editName(BumpAPI popup, String name, int button) {
		popup.findViewById(R.id.start_edit_name).performClick();
		Intent edit = shadowOf(popup).getNextStartedActivityForResult().intent;
		EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
		// The editor must open holding the name currently shown.
		assertEquals(text(popup, R.id.start_user_name), text(editor, R.id.text_edit_text));
		((TextView) editor.findViewById(R.id.text_edit_text)).setText(name);
		editor.findViewById(button).performClick();
		// Hands the editor's result code and intent to the popup as Android would on return, which
		// reaches its onActivityResult.
		shadowOf(popup).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void editNameOkShowsAndSendsItCancelKeepsIt() {
		BumpAPI popup = open("Ann", null);
		BumpDataManager data = BumpDataManager.getInstance();

		// Reset to 0 first, so the 1 asserted after OK shows that the edit itself marked myname
		// for sending.
		data.setRecSendStatus("myname", 0);
		editName(popup, "Annie", R.id.edit_text_okay);
		assertEquals("Annie", text(popup, R.id.start_user_name));
		assertEquals("Annie", data.getRecString("myname"));
		assertEquals(1, data.getRecSendStatus("myname"));

		// Cancel must leave both the shown name and the myname record unchanged.
		editName(popup, "Bob", R.id.edit_text_cancel);
		assertEquals("Annie", text(popup, R.id.start_user_name));
		assertEquals("Annie", data.getRecString("myname"));
	}

	@Test
	public void closeAndBackWithoutNetworkReportNetworkUnavailable() {
		// Without a server, closing reports FAIL_NETWORK_UNAVAILABLE; BumpTest gets
		// FAIL_USER_CANCELED once the network is up.
		BumpAPI popup = open("Ann", null);
		popup.findViewById(R.id.close_window).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		assertEquals(BumpConnectFailedReason.FAIL_NETWORK_UNAVAILABLE, reason(popup));

		popup = open("Ann", null);
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		assertEquals(BumpConnectFailedReason.FAIL_NETWORK_UNAVAILABLE, reason(popup));
	}

	private LocationManager locations;

	/** A fix from the provider at 52.5 or so north, delivered as the location manager does. */
	private void deliver(String provider, double lat, long time) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(13.4);
		loc.setAccuracy(20);
		loc.setTime(time);
		// Milliseconds to nanoseconds, e.g. 1_000_000 ms gives 1e12 ns, keeping elapsed time and
		// wall time in step.
		loc.setElapsedRealtimeNanos(time * 1_000_000);
		shadowOf(locations).simulateLocation(loc);
		// Runs the location callbacks posted to the main looper before the records are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationFixIsSentOnlyWhenChangedOrAMinuteNewer() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled before the popup opens, since half the fixes below come
		// from it.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		open("Ann", null);
		BumpDataManager data = BumpDataManager.getInstance();

		deliver(LocationManager.GPS_PROVIDER, 52.5, 1_000_000);
		assertEquals(52.5, data.getRecDouble("gpslat"), 0);
		assertEquals(13.4, data.getRecDouble("gpslong"), 0);
		assertEquals(20, data.getRecDouble("gpsaccuracy"), 0);
		// gpstime is stored in seconds: a fix time of 1_000_000 ms reads back as 1000.
		assertEquals(1000, data.getRecDouble("gpstime"), 0);
		assertEquals(1, data.getRecInt("gpsnew"));
		assertEquals(1, data.getRecSendStatus("gpslat"));

		// the same fix from the network 45 s later is not sent again
		data.setRecSendStatus("gpslat", 0);
		// 1_045_000 − 1_000_000 = 45_000 ms after the last sent fix, at the same latitude: under a
		// minute, so neither the send status nor gpstime changes.
		deliver(LocationManager.NETWORK_PROVIDER, 52.5, 1_045_000);
		assertEquals(0, data.getRecSendStatus("gpslat"));
		assertEquals(1000, data.getRecDouble("gpstime"), 0);

		// A changed latitude is sent at once, even though it comes only 50 s after the first fix.
		deliver(LocationManager.GPS_PROVIDER, 52.6, 1_050_000);
		assertEquals(52.6, data.getRecDouble("gpslat"), 0);
		assertEquals(1, data.getRecSendStatus("gpslat"));

		// the same place 61 s later is sent again
		data.setRecSendStatus("gpslat", 0);
		// 1_111_001 − 1_050_000 = 61_001 ms after the last sent fix, so the unchanged place is
		// sent and gpstime becomes 1111.001.
		deliver(LocationManager.NETWORK_PROVIDER, 52.6, 1_111_001);
		assertEquals(1, data.getRecSendStatus("gpslat"));
		assertEquals(1111.001, data.getRecDouble("gpstime"), 0);
	}
}
