/*
 * Runs one side of a bump as a Robolectric test started from main. A plain activity asks for the
 * BumpAPI popup, and the loop plays the user: it taps the logo whenever the status reads
 * bump_to_connect and taps Yes whenever that button shows. The popup's result is then unpacked
 * into a BumpConnection. The connection sends the command-line message, prints the first data it
 * receives, disconnects, and waits until the disconnect callback sets the shared done flag.
 */
package com.bumptech.bumpapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bumptech.bumpapi.BumpAPI;
import com.bumptech.bumpapi.BumpAPIListener;
import com.bumptech.bumpapi.BumpConnection;
import com.bumptech.bumpapi.BumpDisconnectReason;
import com.bumptech.bumpapi.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One phone, with Robolectric as its Android: an app that opens the bump popup for a result, and
 * its user, who taps the logo to bump (this phone has no android_id), says Yes, sends a message
 * over the connection and prints what the other phone sends.
 *
 *   mvn -q test-compile exec:exec@phone -Dphone.args="KEY NAME MESSAGE"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/**
	 * Expects exactly three arguments, in the order key, name, message.
	 */
	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader, so the arguments go through
		// system properties.
		System.setProperty("phone.key", args[0]);
		System.setProperty("phone.name", args[1]);
		System.setProperty("phone.message", args[2]);
		// JUnitCore runs run() under RobolectricTestRunner; failures are printed as stack traces,
		// and the exit code is 0 only when the test passed.
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String key = System.getProperty("phone.key"), name = System.getProperty("phone.name");
		String message = System.getProperty("phone.message");
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// The device id becomes the name plus "-phone", e.g. "Ann-phone", so phones started with
		// different names report different ids.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(name + "-phone");

		// Uses request code 1; the extras carry the API key, the name shown to the other user and
		// the prompt text.
		app.startActivityForResult(new Intent(app, BumpAPI.class)
				.putExtra(BumpAPI.EXTRA_API_KEY, key)
				.putExtra(BumpAPI.EXTRA_USER_NAME, name)
				.putExtra(BumpAPI.EXTRA_ACTION_MSG, "Bump to swap messages"), 1);
		// Robolectric records the started intent instead of launching it, so the popup is built
		// from that intent and taken through setup to resumed.
		Intent opened = shadowOf(app).getNextStartedActivityForResult().intent;
		ActivityController<BumpAPI> popup = Robolectric.buildActivity(BumpAPI.class, opened).setup();
		BumpAPI screen = popup.get();

		String shown = "";
		// Gives the whole bump two minutes; the loop also ends as soon as the popup finishes.
		long until = System.currentTimeMillis() + 120000;
		while (!screen.isFinishing() && System.currentTimeMillis() < until) {
			// Runs pending main-thread work so the views show the latest state before they are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			String status = text(screen, R.id.status);
			String now = status + " | " + prompt(screen);
			// Acts only when the status or prompt has changed, so each screen is tapped once
			// rather than every 100 ms.
			if (!now.equals(shown)) {
				System.out.println(name + ": " + now);
				shown = now;
				if (status.equals(screen.getString(R.string.bump_to_connect))) click(screen, R.id.bump_logo);
				if (visible(screen, R.id.yes_button)) click(screen, R.id.yes_button);
			}
			Thread.sleep(100);
		}
		// One last idle, so work posted as the popup finished has run before its result is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Android hands the result to the app through a Parcel.
		Parcel parcel = Parcel.obtain();
		// Round-tripping the result through a Parcel makes BumpConnection go through its own
		// parcelling; the class loader lets the bundle find that class when the extra is
		// unparcelled.
		shadowOf(screen).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent result = Intent.CREATOR.createFromParcel(parcel);
		result.setExtrasClassLoader(BumpConnection.class.getClassLoader());
		// Any result other than RESULT_OK carries a BumpConnectFailedReason in EXTRA_REASON.
		if (shadowOf(screen).getResultCode() != Activity.RESULT_OK) {
			System.out.println(name + ": no connection, " + result.getSerializableExtra(BumpAPI.EXTRA_REASON));
			return;
		}

		BumpConnection connection = result.getParcelableExtra(BumpAPI.EXTRA_CONNECTION);
		System.out.println(name + ": connected to " + connection.getOtherUserName());
		// A one-element array, so the anonymous listener can set the flag that the wait loop
		// reads.
		final boolean[] done = { false };
		connection.setListener(new BumpAPIListener() {
			public void bumpDataReceived(byte[] data) {
				System.out.println(name + ": received \"" + new String(data, StandardCharsets.UTF_8) + "\"");
				// Disconnecting on the first data means at most one message is printed;
				// bumpDisconnect then ends the wait.
				connection.disconnect();
			}

			public void bumpDisconnect(BumpDisconnectReason reason) {
				System.out.println(name + ": disconnected, " + reason);
				done[0] = true;
			}
		});
		connection.send(message.getBytes(StandardCharsets.UTF_8));
		// Waits up to a minute; if no disconnect arrives, the test still ends without a failure.
		until = System.currentTimeMillis() + 60000;
		while (!done[0] && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Returns an empty string when no view with that id is in the current layout.
	 */
	private static String text(Activity screen, int id) {
		TextView text = screen.findViewById(id);
		return text == null ? "" : text.getText().toString();
	}

	/**
	 * Returns the text of the first non-empty prompt among start, confirm and waiting, or an empty
	 * string if none has text.
	 */
	private static String prompt(Activity screen) {
		for (int id : new int[] { R.id.start_prompt, R.id.confirm_prompt, R.id.waiting_prompt }) {
			if (!text(screen, id).isEmpty()) return text(screen, id);
		}
		return "";
	}

	/**
	 * False when the view is missing, or when it or any ancestor is not visible, since isShown
	 * checks the whole chain.
	 */
	private static boolean visible(Activity screen, int id) {
		View found = screen.findViewById(id);
		return found != null && found.isShown();
	}

	/**
	 * The view must be in the current layout.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}
}
