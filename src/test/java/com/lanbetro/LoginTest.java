package com.lanbetro;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.gui.login.LoginSetupActivity;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.wickr.WickrAppClock;
import com.lanbetro.wickr.WickrSession;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The password typed on the login screen opens the inbox; the server saw the login with a push id and holds keys of the app. */
	@Test
	public void logInToTheInbox() throws Exception {
		// Registering returns the inbox; logging out leaves the login screen in front, so
		// Accounts.login has a password field to type into.
		logout(Accounts.register("loggina", "pw one"));
		assertTrue(Accounts.login("pw one") instanceof WickrInboxFragmentActivity);
		// The server keeps each doLogin.php request as a map of its fields. The last entry is the
		// login just made, and its json_secure field holds JSON bytes, decoded here as UTF-8.
		List<Map<String, byte[]>> logins = StandInServer.get().seen.get("doLogin.php");
		JSONObject last = new JSONObject(new String(logins.get(logins.size() - 1).get("json_secure"), "UTF-8"));
		ServerState.Account gina = RegistrationTest.account("loggina");
		// The appId sent with the login picks the device record the server stored for this
		// account, and that record's pushId must equal the one sent.
		ServerState.Device device = gina.devices.get(last.getString("appId"));
		assertTrue(last.getString("pushId").startsWith("APA91b"));
		assertEquals(last.getString("pushId"), device.pushId);
		// Counts the account's stored keys whose JSON carries this device's appId; the test needs
		// more than one.
		int keys = 0;
		for (String key : gina.keys) {
			keys += new JSONObject(key).getString("appId").equals(device.appId) ? 1 : 0;
		}
		assertTrue(keys > 1);
	}

	/** A wrong password shows the message for -7; after the allowed tries the login is locked (-8); erase data leads to set-up. */
	@Test
	public void wrongPasswordLockOutAndEraseData() throws Exception {
		// The cast holds because logout returns whatever the inbox opened next, which here must be
		// the login screen.
		UserLoginActivity login = (UserLoginActivity) logout(Accounts.register("logkate", "pw one"));
		// Three wrong tries each show the invalid-password message; the fourth try below gets the
		// lock-out message instead.
		for (int i = 0; i < 3; i++) {
			assertEquals(login.getString(R.string.You_have_entered_an_invalid_password), tryPassword(login, "pw two"));
		}
		String locked = tryPassword(login, "pw two");
		// the lock time and the message's clock are in whole seconds, so a second may tick over between them
		assertTrue(locked, locked.matches("Due to repeated invalid login attempts .* for (60|59) more seconds."));

		// The forgot-password button on the login screen reads Reset Device. Clicking it and
		// confirming the dialog erases the app's data.
		TextView reset = (TextView) login.findViewById(R.id.forgotPassButton);
		assertEquals(login.getString(R.string.Reset_Device), reset.getText().toString());
		reset.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work so the erase has finished before the database file is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("wickr_db").exists());
		// Takes two hops: the screen after the login screen, then the one after that, which must
		// be set-up.
		assertTrue(Accounts.next(Accounts.next(login)) instanceof LoginSetupActivity);
	}

	/** With the password remembered (the default without an auto-lock), a new start reaches the inbox without typing. */
	@Test
	public void rememberedPasswordLogsInWithoutTyping() throws Exception {
		Accounts.register("loghank", "pw one");
		// login types nothing when the login screen goes on by itself; with no password there is nothing to type
		assertTrue(Accounts.login(null) instanceof WickrInboxFragmentActivity);
	}

	/** Back a few seconds after leaving, nothing is asked; back after longer than the auto-lock, the password is, and the right one lets the user back in. */
	@Test
	public void resumeLockAfterBackground() throws Exception {
		Activity inbox = Accounts.register("logivan", "pw one");
		// With a 60 second lock time, the 5 seconds away below stays under it and the 120 seconds
		// goes over.
		WickrSession.getActiveSession().setSessionLockTime(60);   // as the auto-lock setting stores it
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		LoginResumeActivity lock = awayAndBack(inbox, 5);
		// Under the lock time, the resume screen finishes at once with its password field hidden.
		// It is then paused, as the system would pause it.
		assertTrue(lock.isFinishing());
		assertEquals(View.GONE, lock.findViewById(R.id.passwordField).getVisibility());
		system.callActivityOnPause(lock);

		lock = awayAndBack(inbox, 120);
		assertEquals(lock.getString(R.string.Session_Locked), ((TextView) lock.findViewById(R.id.statusMsg)).getText().toString());
		EditText password = (EditText) lock.findViewById(R.id.passwordField);
		assertEquals(View.VISIBLE, password.getVisibility());

		// A wrong password only shows a toast and leaves the lock screen open.
		password.setText("pw two");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(lock.getString(R.string.You_have_entered_an_invalid_password), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		password.setText("pw one");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Accounts.await(lock::isFinishing);
		LoginResumeActivity unlocked = lock;   // it finishes at once; the login it sends is answered before the test ends
		// The private field receipt is read by reflection, so this wait depends on that field name
		// in the activity.
		Accounts.await(() -> ReflectionHelpers.getField(unlocked, "receipt") != null);
		system.callActivityOnPause(lock);   // the system pauses the finished lock screen, then resumes the inbox
		system.callActivityOnResume(inbox);
		// After the inbox resumes no further screen starts, so it does not lock again straight
		// after the unlock.
		assertNull(shadowOf(inbox).peekNextStartedActivity());
	}

	/** Log out from the inbox returns to the login screen, which asks for the password again. */
	@Test
	public void logOutToTheLoginScreen() throws Exception {
		Activity login = logout(Accounts.register("logjane", "pw one"));
		assertTrue(login instanceof UserLoginActivity);
		// Logging out clears the active session, and the login screen starts nothing by itself.
		assertNull(WickrSession.getActiveSession());
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.passField).getVisibility());
	}

	/** The inbox's log out; returns the login screen it opens. */
	static Activity logout(Activity inbox) {
		// clickMenuItem runs the inbox's options-menu handling for the logout item.
		shadowOf(inbox).clickMenuItem(R.id.logout);
		return Accounts.next(inbox);
	}

	/**
	 * The inbox goes to the background and comes back this many seconds after it left; returns the resume screen it opens.
	 * Both clocks run together, as on a phone: the time away is the app clock's reading at leaving set back, and the boot
	 * clock, which Robolectric holds still, is brought level with the wall clock.
	 */
	private static LoginResumeActivity awayAndBack(Activity inbox, int seconds) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		WickrAppClock clock = WickrSession.getActiveSession().getLocalAppClock();
		// Sets the app clock back by the time away, so that at leaving it reads as if that many
		// seconds had already passed; the second argument is passed as 0.
		clock.setCurrentTime(clock.getCurrentTime() - seconds, 0);
		// Pause then stop is what leaving does; restart, start and resume below are what returning
		// does, in that order.
		system.callActivityOnPause(inbox);
		system.callActivityOnStop(inbox);
		// Takes the account's system-local difference in seconds as milliseconds, adds 500, and
		// subtracts the current gap between boot clock and wall clock. For example, a difference
		// of 2 s and a gap of -1 000 000 ms give 2 000 + 500 + 1 000 000 = 1 002 500 ms to
		// advance.
		long level = WickrSession.getActiveSession().account.getSystemLocalDifference() * 1000 + 500 - (SystemClock.elapsedRealtime() - System.currentTimeMillis());
		ShadowSystemClock.advanceBy(Duration.ofMillis(level));
		system.callActivityOnRestart(inbox);
		system.callActivityOnStart(inbox);
		system.callActivityOnResume(inbox);
		// The resume screen is the next activity the inbox started on resume; the cast fails if
		// any other screen opened.
		return (LoginResumeActivity) Accounts.next(inbox);
	}

	/** Types the password on the login screen; returns the message the login's result shows. */
	private static String tryPassword(UserLoginActivity login, String password) {
		EditText field = (EditText) login.findViewById(R.id.passField);
		field.setText(password);
		// IME_ACTION_DONE submits the field as the keyboard's done key would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Submitting opens a further screen. Accounts.back returns from it to the login screen,
		// whose latest dialog then holds the result's message.
		Accounts.back(Accounts.next(login), login);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
