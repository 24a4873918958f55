/*
 * Tests the settings pages reached from the inbox's menu; each test registers its own account,
 * then checks both the page and StandInServer's state. open taps a row of the settings list and
 * returns the newest fragment. Many waits compare the number of requests the server has seen for a
 * script before and after a step, so only a fresh fetch ends them. Device ids are written to the
 * persistent preferences before set-up, so one test can act as two phones. sendTo switches the
 * active session to the sender and reuses MessagingTest's helpers, and with them its shared
 * download controller.
 */
package com.lanbetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.gui.fragments.WickrAccountsFragment;
import com.lanbetro.gui.fragments.WickrPrivacyManFragment;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.services.ShredderService;
import com.lanbetro.wickr.WickrSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, opened from the inbox's menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The password of every alice account here, also typed into the lock and terminate prompts.
	 */
	private static final String PW = "alice pass";

	/** The phone's address book, empty, and no download service yet. */
	@Before
	public void addressBook() {
		// MessagingTest's static controller is cleared too, because sendTo and the shared waits
		// run downloads through it.
		MessagingTest.downloads = null;
		ContactsTest.AddressBook.entries = new String[0][];
		Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create("com.android.contacts");
	}

	/** An account on a device elsewhere and on this one: both listed; suspending the other refuses its next login. */
	@Test
	public void devicesAreListedAndTheOtherIsSuspended() throws Exception {
		// The account is registered under one device id and set up again under another, so the
		// server lists two devices.
		device("elsewhere");
		Accounts.register("alice81", PW);
		device("here");
		Activity inbox = Accounts.setUpExisting("alice81", PW);
		ServerState.Account alice = account("alice81");
		// The cash value is set on the server after set-up, so the page can only show it from its
		// own fetch.
		alice.properties.put("cash", "42");

		WickrSettingsActivity settings = settings(inbox);
		WickrAccountsFragment page = open(settings, 1);
		ListView list = page.getListView();
		TextView cash = (TextView) settings.findViewById(R.id.thirdID);
		Accounts.await(() -> list.getAdapter() != null && list.getCount() == 2 && cash.getText().toString().equals("AxCash: 42"));
		assertEquals("Messenger ID: alice81", ((TextView) settings.findViewById(R.id.secondID)).getText().toString());
		// The two rows come in no fixed order: other is 1 when row 0 is this install and 0
		// otherwise, and 1 - other is this install's row.
		int other = text(row(list, 0), R.id.size).equals(string(R.string.This_Install)) ? 1 : 0;
		assertEquals(string(R.string.This_Install), text(row(list, 1 - other), R.id.size));
		assertTrue(text(row(list, other), R.id.size).startsWith("Last Login"));

		row(list, other).findViewById(R.id.buttonReset).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);   // Remove
		// The suspended device is the one whose app id differs from the active session's.
		ServerState.Device elsewhere = alice.devices.get(appIdOtherThan(WickrSession.getActiveSession().getAppID(), alice));
		Accounts.await(() -> elsewhere.suspended && list.getCount() == 1);
		assertEquals(string(R.string.This_Install), text(row(list, 0), R.id.size));
		// The fetch count is read before Back, so the wait below ends only on a fetch made for the
		// reopened page.
		int fetched = seen("getSelfInfo.php");
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ListView again = ((WickrAccountsFragment) open(settings, 1)).getListView();
		Accounts.await(() -> seen("getSelfInfo.php") > fetched && again.getAdapter() != null);
		// Idling lets the fetched data reach the adapter before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, again.getCount());   // the suspended device stays off the list

		// The login is posted straight to the server as the suspended device would send it; the
		// test expects code 5 in reply.
		JSONObject login = new JSONObject().put("userIdHash", alice.userIdHash).put("appId", elsewhere.appId).put("password", alice.passwordHash);
		assertEquals(5, post("doLogin.php", login.toString(), elsewhere.appId).getInt("code"));
	}

	/** alice@example.org linked shows in its slot, unconfirmed; removed, the slot offers adding again. */
	@Test
	public void emailIsLinkedAndRemoved() {
		WickrSettingsActivity settings = settings(Accounts.register("alice82", PW));
		// Counted before the page opens, so the wait ends on the page's own fetch, once the second
		// address slot is hidden.
		int fetched = seen("getSelfInfo.php");
		open(settings, 2);
		Button mail = (Button) settings.findViewById(R.id.buttonAddMail);
		Accounts.await(() -> seen("getSelfInfo.php") > fetched && !settings.findViewById(R.id.email2).isShown());

		mail.performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("alice@example.org");
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		Accounts.await(() -> mail.getText().toString().equals("alice@example.org\n" + string(R.string.unconfirmed)));
		ServerState.Account alice = account("alice82");
		// The server records the linked address with the value 1.
		assertEquals(Integer.valueOf(1), alice.linkedIds.get("alice@example.org"));

		settings.findViewById(R.id.buttonRemoveMail).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);   // Remove
		Accounts.await(() -> mail.getText().toString().equals(string(R.string.Add_email)));
		assertTrue(alice.linkedIds.isEmpty());
		assertFalse(settings.findViewById(R.id.buttonRemoveMail).isShown());
	}

	/** "Silent" and vibration, chosen on the notifications screen, are what the next push notification uses. */
	@Test
	public void notificationChoicesAreUsedByThePushReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		WickrSettingsActivity settings = settings(Accounts.register("alice83", PW));
		open(settings, 3);
		settings.findViewById(R.id.sound).performClick();
		// Tapping the sound button must start the platform ringtone picker; its intent is taken
		// off the queue so it can be answered.
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());   // the picker's "Silent"
		settings.findViewById(R.id.playVibration).performClick();
		assertEquals(string(R.string.Silent), ((Button) settings.findViewById(R.id.sound)).getText().toString());

		// A push with a count of 2 is broadcast while the settings screen is in front; the
		// notification it posts is read back under id 1.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("num", "2"));
		ShadowLooper.idleMainLooper();
		android.app.Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull(note);
		// Silent leaves the notification without a sound, while vibration shows in its defaults.
		assertNull(note.sound);
		assertTrue((note.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);
	}

	/** Shred now, with auto-shred off, fills the free space until the disk refuses, then reports the end; the first auto speed picked is the one the shredder starts with. */
	@Test
	public void shredNowReportsProgressAndEndThenAutoShredStartsAtThePickedSpeed() {
		Application app = RuntimeEnvironment.getApplication();
		WickrSettingsActivity settings = settings(Accounts.register("alice84", PW));
		open(settings, 4);
		// Auto-shred starts at Never on a new account.
		assertTrue(((RadioButton) settings.findViewById(R.id.autoShredNever)).isChecked());
		// the system's part: the declared service, bound on request, on a disk with room for two of its files
		ShredderService service = Robolectric.buildService(ShredderService.class).create().get();
		// Binding to the shredder component returns this service's binder, so the page talks to
		// the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShredderService.class), service.onBind(null));
		File dir = app.getDir("sfs", Context.MODE_PRIVATE);
		ShadowStatFs.registerStats(dir.getAbsolutePath(), 2440, 2440, 2440);
		assertTrue(new File(dir, "aftemp4").mkdirs());   // where the third write would go: the disk is full

		Button start = (Button) settings.findViewById(R.id.startButton);
		start.performClick();
		// ProgressDialog is itself an AlertDialog, so the wait also requires the latest one not to
		// be a progress dialog; only the end report fits, once the button reads shred now again.
		Accounts.await(() -> start.getText().toString().equals(string(R.string.shred_now)) && ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(string(R.string.You_have_successfully_forensically_erased_data_from_your_device),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		boolean completing = false;
		// Every dialog shown is scanned, because the progress dialog may already be gone when the
		// end report appears.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			completing |= d instanceof ProgressDialog && string(R.string.File_Shredder).equals(shadowOf(d).getTitle().toString());
		}
		assertTrue("progress reached its end", completing);
		// The first fill file is gone after the run.
		assertFalse(new File(dir, "aftemp0").exists());
		assertTrue(settings.findViewById(R.id.autoShredFast).isEnabled());

		settings.findViewById(R.id.autoShredFast).performClick();
		// The last started service must be the shredder, carrying the speed picked.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(ShredderService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		assertEquals(6, started.get(started.size() - 1).getIntExtra("af_speed", 0));   // Fast
	}

	/** Turned while a page is open, the settings screen keeps one list, hidden under the page, and Back goes to it. */
	@Test
	public void turnedWithAPageOpenKeepsOneHiddenList() {
		Activity inbox = Accounts.register("alice90", PW);
		shadowOf(inbox).clickMenuItem(R.id.settings);
		// The settings screen is built from the intent the inbox started, through a controller so
		// it can be recreated like a turned device.
		ActivityController<WickrSettingsActivity> shown = Robolectric.buildActivity(WickrSettingsActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
		open(shown.get(), 5);
		WickrSettingsActivity turned = shown.recreate().get();
		ShadowLooper.idleMainLooper();
		List<Fragment> lists = new java.util.ArrayList<Fragment>();
		for (Fragment f : turned.getSupportFragmentManager().getFragments()) {
			if (f instanceof com.lanbetro.gui.fragments.WickrSettingsListFragment) {
				lists.add(f);
			}
		}
		assertEquals(1, lists.size());
		assertTrue(lists.get(0).isHidden());
		turned.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(turned.isFinishing());
		assertFalse(lists.get(0).isHidden());
	}

	/** A timed lock drops the remembered password; "never" asks for it, refuses a wrong one and keeps the right one. */
	@Test
	public void neverLockCachesThePasswordATimedLockAsksAgain() {
		WickrSettingsActivity settings = settings(Accounts.register("alice85", PW));
		open(settings, 5);
		RadioButton never = (RadioButton) settings.findViewById(R.id.autolockNever);
		RadioButton minute = (RadioButton) settings.findViewById(R.id.autolockOneMinute);
		assertTrue(never.isChecked());   // the login remembered the password

		minute.performClick();
		assertEquals(60, WickrSession.getActiveSession().getSessionLock());
		// newStart builds a fresh login screen; with a timed lock it starts nothing, leaving the
		// user to type the password.
		assertEquals(null, shadowOf(newStart()).peekNextStartedActivity());   // the password is asked for

		// Going back to never asks for the password first.
		never.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("wrong pass");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// A wrong password is refused with an alert, the one-minute choice stays checked and the
		// saved flag for a timed lock stays true.
		assertEquals(string(R.string.Invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(minute.isChecked());
		assertTrue(SharedPreferencesHelper.getDefaultPrefs(settings).getBoolean("set_auto_lock_time", false));

		never.performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(PW);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// The right password sets the session lock to -1000000, and a new login screen then starts
		// the resume screen with that password.
		assertEquals(-1000000, WickrSession.getActiveSession().getSessionLock());
		Intent started = shadowOf(newStart()).peekNextStartedActivity();   // logs in by itself
		assertEquals(LoginResumeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PW, started.getStringExtra("pass"));
	}

	/** In block-list mode a blocked user can no longer reach the account. */
	@Test
	public void blockedUsersMessageIsNotDelivered() {
		Accounts.register("bob86", "bob pass");
		WickrSettingsActivity settings = settings(Accounts.register("alice86", PW));
		WickrPrivacyManFragment page = open(settings, 8);
		// The privacy page starts in block-list mode, so adding bob blocks him.
		addToPrivacyList(settings, "bob86");
		ServerState.Account alice = account("alice86"), bob = account("bob86");
		Accounts.await(() -> page.getListView().getCount() == 1);
		assertTrue(alice.privacyList.contains(bob.userIdHash));

		// sendTo sets bob up on this device and sends to alice; the server message must not list
		// her as a pending recipient.
		assertFalse(sendTo("bob86", "bob pass", "alice86").pending.contains(alice.userIdHash));
	}

	/** In allow-list mode only the listed user gets through; another does not. */
	@Test
	public void allowListLetsOnlyListedUsersThrough() {
		Accounts.register("carol87", "carol pass");
		Accounts.register("bob87", "bob pass");
		WickrSettingsActivity settings = settings(Accounts.register("alice87", PW));
		WickrPrivacyManFragment page = open(settings, 8);
		ServerState.Account alice = account("alice87");
		// The menu button switches the page to allow-list mode; the wait sees both the server's
		// type of 1 and the page's title change.
		shadowOf(settings).clickMenuItem(R.id.blockUsersButton);
		Accounts.await(() -> alice.privacyType == 1 && string(R.string.Allow_List).equals(settings.getSupportActionBar().getTitle()));
		addToPrivacyList(settings, "bob87");
		// the server holds him and the app has its answer; the app adds him to whatever list it shows then
		Accounts.await(() -> alice.privacyList.size() == 1 && page.getListView().getCount() == 1);
		// the list as the server holds it now (the refreshes the mode switch started may answer late)
		MessagingTest.find(settings.getWindow().getDecorView(), RefreshActionItem.class).getChildAt(0).performClick();
		Accounts.await(() -> WickrSession.getActiveSession().getPrivacyList().getLastUpdate() != 0);   // the refresh asks from 0 until answered
		assertEquals(1, page.getListView().getCount());

		// bob is listed, so his message is pending for alice; carol is not, so hers is not.
		assertTrue(sendTo("bob87", "bob pass", "alice87").pending.contains(alice.userIdHash));
		assertFalse(sendTo("carol87", "carol pass", "alice87").pending.contains(alice.userIdHash));
	}

	/** A default timer of 1 minute is the timer of the next new conversation. */
	@Test
	public void defaultTimerIsSetOnANewConversation() {
		Activity inbox = Accounts.register("alice88", PW);
		WickrSettingsActivity settings = settings(inbox);
		open(settings, 10);
		SeekBar bar = (SeekBar) settings.findViewById(R.id.currentDestructSeekBar);
		bar.setProgress(2);   // WickrUtil.allowedTime[2]: 60 seconds
		// setProgress alone does not call onStopTrackingTouch, so it is called here by hand as the
		// end of a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("1 " + string(R.string.minute), ((TextView) settings.findViewById(R.id.currentDestructTextView)).getText().toString());

		shadowOf(inbox).clickMenuItem(R.id.newConvo);
		// The new conversation's timer label shows the default just chosen.
		ConvoDetailActivity convo = (ConvoDetailActivity) Accounts.next(inbox);
		assertEquals("1 " + string(R.string.minute), ((TextView) convo.findViewById(R.id.timerTextView)).getText().toString());
	}

	/** Terminating asks for the password: a wrong one is refused, the right one ends the account and its logins. */
	@Test
	public void terminateRefusesAWrongPassword() {
		WickrSettingsActivity settings = settings(Accounts.register("alice89", PW));
		open(settings, 1);
		ServerState.Account alice = account("alice89");
		// The kill request count before, so a request sent after the wrong password would show.
		int kills = seen("doKill.php");
		settings.findViewById(R.id.buttonTerminateApp).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);   // Yes
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("wrong pass");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.Invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither the server's flag nor a kill request may follow a wrong password.
		assertFalse(alice.killed || seen("doKill.php") > kills);

		settings.findViewById(R.id.buttonTerminateApp).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(PW);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// The right password finishes the settings screen and starts the login screen at once,
		// before the server has replied.
		assertTrue(settings.isFinishing());
		assertEquals(UserLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		Accounts.await(() -> alice.killed);
		Accounts.await(() -> WickrSession.getActiveSession() == null);   // the app logs out on the reply

		Activity resume = Accounts.setUp("alice89", PW, true);   // set up again: the login is refused
		Accounts.await(resume::isFinishing);
		// Logging back in to the killed account ends the resume screen with result code 5, the
		// code the suspended device got above.
		assertEquals(5, shadowOf(resume).getResultCode());
	}

	private static ServerState.Account account(String name) {
		// Scans every account for the full user name, unlike RegistrationTest.account, which
		// hashes it; returns null when none matches.
		for (ServerState.Account a : StandInServer.get().state.accounts.values()) {
			if (a.userName.equals(name + "@axeso5")) {
				return a;
			}
		}
		return null;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static int seen(String script) {
		// A script never requested counts as 0 through the empty default list.
		return StandInServer.get().seen.getOrDefault(script, List.of()).size();
	}

	/** The settings screen as the inbox's menu opens it. */
	private static WickrSettingsActivity settings(Activity inbox) {
		shadowOf(inbox).clickMenuItem(R.id.settings);
		return (WickrSettingsActivity) Accounts.next(inbox);
	}

	/** Taps a row of the settings list; returns the page it opens. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T open(WickrSettingsActivity settings, int row) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The click carries no row view, only position and id, which the list's item click
		// listener receives.
		list.performItemClick(null, row, row);
		// Idling lets the fragment transaction the click started run before the fragments are
		// read.
		ShadowLooper.idleMainLooper();
		List<Fragment> fragments = settings.getSupportFragmentManager().getFragments();
		// The last fragment in the manager's list is taken as the page just opened.
		return (T) fragments.get(fragments.size() - 1);
	}

	/** The privacy screen's "+": types the ID and submits it. */
	private static void addToPrivacyList(WickrSettingsActivity settings, String id) {
		shadowOf(settings).clickMenuItem(R.id.plus_button);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(id);
		click(prompt, AlertDialog.BUTTON_POSITIVE);
	}

	/** Sets up the sender on this device and sends a text to the recipient; returns the server's message. */
	private static ServerState.Message sendTo(String sender, String password, String recipient) {
		ConvoDetailActivity convo = MessagingTest.newConversation(Accounts.setUpExisting(sender, password), recipient);
		MessagingTest.send(convo, "hello " + recipient);
		// The message the server's map yields last is taken as the one just sent.
		ServerState.Message last = null;
		for (ServerState.Message m : StandInServer.get().state.messages.values()) {
			last = m;
		}
		return last;
	}

	/** The device the app runs on from now: its id, as the device's persistent settings keep it. */
	private static void device(String name) {
		SharedPreferencesHelper.getPersistentPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("device_id", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()).commit();
	}

	private static UserLoginActivity newStart() {
		return Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	private static String appIdOtherThan(String appId, ServerState.Account account) {
		// Returns the first other device id, or null when the account has only this one.
		for (String id : account.devices.keySet()) {
			if (!id.equals(appId)) {
				return id;
			}
		}
		return null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button's handler posted before the caller looks at the next dialog.
		ShadowLooper.idleMainLooper();
	}

	private static android.view.View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(android.view.View row, int id) {
		// Unlike MessagingTest.text, this reads the text even when the view is hidden.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Posts a request as another device's app would. */
	private static JSONObject post(String script, String json, String appId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.get().baseUrl() + "/" + script).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is a form: the JSON url-encoded under json_secure and the app id as is
			// under json_id.
			out.write(("json_secure=" + URLEncoder.encode(json, "UTF-8") + "&json_id=" + appId).getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole reply one token, parsed as a single JSON object.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
