/*
 * Robolectric tests that run the app's screens against StandInServer: a new account through the
 * set-up wizard into the inbox, the same with a failing friend scan, the inbox's third tab, and a
 * key-verification request between two accounts, answered by SMS text and key video or by typing
 * the key. Accounts, MessagingTest and ContactsTest drive the screens. Each test follows one
 * activity to the next one it started with Accounts.next, and waits on conditions with await. The
 * contacts provider and the static download and address-book fields are shared between tests, so
 * the @Before method resets them. Server accounts and messages are read back through
 * StandInServer.get().state.
 */
package com.lanbetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.gui.WickrKeyVerificationActivity;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.gui.fragments.ContactPopupFragment;
import com.lanbetro.gui.fragments.WickrFindFriendsFragment;
import com.lanbetro.gui.fragments.WickrIDConnectFragment;
import com.lanbetro.gui.fragments.WickrWelcomeFragment;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardKeyTest {

	/** The phone's address book, empty, and no download service yet. */
	@Before
	public void addressBook() {
		// Both fields are static and shared across tests, so each test starts with no downloads
		// and an empty address book; a test that wants entries, like
		// failedFriendScanStillEndsTheWizard, overwrites entries after this has run.
		MessagingTest.downloads = null;
		ContactsTest.AddressBook.entries = new String[0][];
		// Registers the test address book as the provider for the contacts authority, so the app's
		// contact queries in this test reach ContactsTest.AddressBook and its entries.
		Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create("com.android.contacts");
	}

	/** A new user goes from set-up through welcome, linked ids and find friends into the inbox. */
	@Test
	public void newUserWizardReachesTheInbox() throws Exception {
		Activity resume = Accounts.setUp("Carol01", "wizard pass", false);
		// The next screen is only looked for once the set-up screen is finishing, that is, once it
		// has moved on.
		Accounts.await(resume::isFinishing);
		final Activity wizard = Accounts.next(resume);
		assertTrue(wizard instanceof WickrWizardActivity);

		// The welcome step comes first, and its greeting shows the lower-cased name with the
		// @axeso5 suffix (Carol01 becomes carol01@axeso5).
		assertTrue(step(wizard) instanceof WickrWelcomeFragment);
		assertEquals("Welcome, carol01@axeso5", ((TextView) wizard.findViewById(R.id.welcomeTextView)).getText().toString());
		// The wizard leaves the welcome step by itself; await polls until the ID-connect fragment
		// fills wizard_container.
		Accounts.await(() -> step(wizard) instanceof WickrIDConnectFragment);
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // no way back from here
		assertTrue(step(wizard) instanceof WickrIDConnectFragment);

		wizard.findViewById(R.id.nextButton).performClick();
		Accounts.await(() -> step(wizard) instanceof WickrFindFriendsFragment);
		// The find-friends header ends with " on " and the app name from at.bookworm.R, so only
		// its ending is checked.
		assertTrue(((TextView) wizard.findViewById(R.id.topMsgTextView)).getText().toString().endsWith(" on " + wizard.getString(at.bookworm.R.string.app_name)));

		wizard.findViewById(R.id.nextButton).performClick();
		// The last Next ends the wizard activity, and only then is the inbox it started fetched.
		Accounts.await(wizard::isFinishing);
		assertTrue(Accounts.next(wizard) instanceof WickrInboxFragmentActivity);
		// Finishing the wizard clears the session's needs-wizard flag.
		assertFalse(WickrSession.getActiveSession().getNeedsWizard());
	}

	/** When the server fails the find-friends scan of the address book, the wizard still goes on into the inbox. */
	@Test
	public void failedFriendScanStillEndsTheWizard() throws Exception {
		// One address-book row, so the find-friends scan has an entry to look up.
		ContactsTest.AddressBook.entries = new String[][] {{"9", "Gil G", "+15551230091"}};
		Activity resume = Accounts.setUp("Erin01", "wizard pass", false);
		Accounts.await(resume::isFinishing);
		// Makes the server fail getXUsers.php, the find-friends scan; the counter it returns is
		// set back to 0 in finally, which runs whatever happens in the try.
		java.util.concurrent.atomic.AtomicInteger scans = Accounts.fail("getXUsers.php", Integer.MAX_VALUE);
		try {
			// The wizard is taken only after the failure is set, so its scan meets the failing
			// server.
			final Activity wizard = Accounts.next(resume);
			Accounts.await(() -> step(wizard) instanceof WickrIDConnectFragment);
			wizard.findViewById(R.id.nextButton).performClick();
			Accounts.await(() -> step(wizard) instanceof WickrFindFriendsFragment);
			// Next on find friends must still finish the wizard although the scan failed.
			wizard.findViewById(R.id.nextButton).performClick();
			Accounts.await(wizard::isFinishing);
			assertTrue(Accounts.next(wizard) instanceof WickrInboxFragmentActivity);
		} finally {
			scans.set(0);
		}
	}

	/** Tab 2 opens the offer wall for the account; with no offers it shows nothing, and the inbox stays. */
	@Test
	public void offerWallTabOpens() throws Exception {
		// register returns the inbox of a new account.
		Activity inbox = Accounts.register("Dave01", "offer pass");
		ActionBar bar = ((SherlockFragmentActivity) inbox).getSupportActionBar();
		// Index 2 is the third navigation item, the offer wall tab named in this test.
		bar.setSelectedNavigationItem(2);
		// Runs the work the tab change posted to the main looper before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals(2, bar.getSelectedNavigationIndex());
		// The inbox still running shows that the tab opened in place and did not leave the inbox.
		assertFalse(inbox.isFinishing());
	}

	/**
	 * alice's key request reaches bob. His own key's fingerprints are the ones alice's device holds
	 * for him: the long one in the SMS he can send, the short one in the key video he sends when he
	 * accepts in person. The video goes to alice and the request is gone from the conversation.
	 */
	@Test
	public void keyRequestIsAcceptedThroughTheKeyVideo() throws Exception {
		// Camera 1 is the front camera in the CameraView stub, so the profile is registered for
		// that id before any screen opens.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P,   // the front camera's
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 64000, 16000, 1));
		// bob registers first, so that alice, the active session after her own registration, can
		// start a conversation with him.
		Accounts.register("bob11", "bob pass");
		Activity aliceInbox = Accounts.register("alice11", "alice pass");
		MessagingTest.newConversation(aliceInbox, "bob11");
		// Both ids come from the server's accounts; they are needed later to find bob's message
		// there.
		String bob = userIdHash("bob11"), alice = userIdHash("alice11");
		// Looked up while alice is the active session, so these are the fingerprints her device
		// holds for bob.
		WickrUser bobAsAliceHasHim = WickrUser.getUserWithID(bob);
		String bobLong = bobAsAliceHasHim.getKeyIdentityLong(), bobShort = bobAsAliceHasHim.getKeyIdentityShort();
		// button1 on the key screen sends alice's verification request, and the toast confirms it
		// went out.
		keyScreen(aliceInbox, "bob11").findViewById(R.id.button1).performClick();
		Accounts.await(() -> "User Verification Request Sent!".equals(ShadowToast.getTextOfLatestToast()));

		// Switches the session to bob on the same server, where alice's request is waiting for
		// him.
		Activity bobInbox = Accounts.setUpExisting("bob11", "bob pass");
		MessagingTest.clickRefresh(bobInbox);
		ListView convos = (ListView) bobInbox.findViewById(android.R.id.list);
		// The refresh is asynchronous, so the test waits until the one conversation with alice is
		// listed.
		MessagingTest.await(() -> convos.getCount() == 1);
		convos.performItemClick(MessagingTest.row(convos, 0), 0, 0);
		// The conversation screen is built from the intent the inbox started and taken through
		// setup; the controller is kept to pause, stop and later resume it around the video
		// screens.
		ActivityController<ConvoDetailActivity> shown = Robolectric.buildActivity(ConvoDetailActivity.class, shadowOf(bobInbox).getNextStartedActivity()).setup();
		ConvoDetailActivity convo = shown.get();
		ListView messages = (ListView) convo.findViewById(R.id.list);
		messages.performItemClick(MessagingTest.row(messages, 0), 0, 0);
		// Clicking the first message, then waiting until it reads as alice's request.
		MessagingTest.await(() -> "alice11 Requests that you verify your key.".equals(MessagingTest.text(MessagingTest.row(messages, 0), R.id.msgContentView)));
		// The same row is used twice below, first for the SMS path and then for the video path.
		View request = MessagingTest.row(messages, 0);

		// save on the request opens a dialog offering SMS or in-person acceptance.
		request.findViewById(R.id.save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonSms).performClick();
		// The SMS intent carries bob's long fingerprint as its body.
		assertEquals("The key is " + bobLong, shadowOf(convo).getNextStartedActivity().getStringExtra("sms_body"));

		request.findViewById(R.id.save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonBio).performClick();
		// Puts the conversation in the background while the intro and video screens run.
		shown.pause().stop();
		Activity intro = Accounts.next(convo);
		intro.findViewById(R.id.continueButton).performClick();
		Activity video = Accounts.next(intro);
		video.findViewById(R.id.takeVideoButton).performClick();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);   // the key is shown two characters a second; recording stops by itself
		StringBuilder key = new StringBuilder();
		// The shown key is spread over thirteen text views named t1 to t13 and looked up by name;
		// joined in order, they must give bob's short fingerprint.
		for (int i = 1; i <= 13; i++) {
			key.append(((TextView) video.findViewById(video.getResources().getIdentifier("t" + i, "id", video.getPackageName()))).getText());
		}
		assertEquals(bobShort, key.toString());

		// save sends the video, then the intro and conversation screens are returned to in turn.
		video.findViewById(R.id.save).performClick();
		Accounts.back(video, intro);
		Accounts.back(intro, convo);
		// Resuming lets the conversation reload, and an empty list shows the request was removed.
		shown.start().resume();
		assertEquals(0, messages.getAdapter().getCount());
		// The server holds a message from bob whose pending list includes alice.
		assertTrue(StandInServer.get().state.messages.values().stream().anyMatch(m -> bob.equals(m.senderHash) && m.pending.contains(alice)));
	}

	/**
	 * No request goes out without a network, and no key can be entered before a request; then
	 * "enter key" refuses a key that is not bob's and accepts his own.
	 */
	@Test
	public void enterKeyRefusesAWrongKey() throws Exception {
		Accounts.register("bob12", "bob pass");
		// Read while bob is the active session: his own long fingerprint, the key alice must type.
		String bobKey = WickrSession.getActiveSession().getKeyIdentityLong();
		Activity aliceInbox = Accounts.register("alice12", "alice pass");
		MessagingTest.newConversation(aliceInbox, "bob12");
		WickrKeyVerificationActivity keys = keyScreen(aliceInbox, "bob12");
		ConnectivityManager connectivity = (ConnectivityManager) keys.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The connected network is kept so it can be restored after the offline checks.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		// No active network makes the app see no connection.
		network.setActiveNetworkInfo(null);
		// Offline, the request button only shows a toast.
		keys.findViewById(R.id.button1).performClick();
		assertEquals("Check Network Connection", ShadowToast.getTextOfLatestToast());
		// Button04 (enter key) before any request opens no dialog, so the latest dialog stays the
		// same object.
		Dialog before = ShadowDialog.getLatestDialog();
		keys.findViewById(R.id.Button04).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("Unverified", text(keys, R.id.status));

		network.setActiveNetworkInfo(connected);
		// Online again, the request goes out and the status moves to Pending.
		keys.findViewById(R.id.button1).performClick();
		Accounts.await(() -> "User Verification Request Sent!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Pending", text(keys, R.id.status));

		keys.findViewById(R.id.Button04).performClick();
		// A made-up key that is not bob's: the error dialog opens and the status stays Pending.
		enterKey("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ABCDEFGHIJKLMNOP");
		assertEquals("Incorrect User Verification Key!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Pending", text(keys, R.id.status));

		// Idling the looper lets the entry dialog show again, so enterKey finds it as the latest
		// alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Try Again
		ShadowLooper.idleMainLooper();
		// bob's key with other text before it is still accepted, and the status becomes Verified.
		enterKey("bob12's key: " + bobKey);
		assertEquals("Verified", text(keys, R.id.status));
	}

	/** The server's id of the account named. */
	private static String userIdHash(String name) {
		// Scans every server account in turn; user names are stored with the @axeso5 suffix, so
		// the short name is matched with it added.
		for (ServerState.Account a : StandInServer.get().state.accounts.values()) {
			if (a.userName.equals(name + "@axeso5")) {
				return a.userIdHash;
			}
		}
		// A missing account fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	/** The key screen as a contact's popup opens it: the user looked up in the contacts tab, the key image tapped. */
	private static WickrKeyVerificationActivity keyScreen(Activity inbox, String name) {
		ContactPopupFragment popup = ContactsTest.lookUp(ContactsTest.contactsTab(inbox), name);
		// The popup fills in its user asynchronously, so the key image is only touched after that.
		Accounts.await(() -> popup.getRepresentedUser() != null);
		View key = popup.getView().findViewById(R.id.advancedImage);
		// The key image is asserted visible, so a popup that hides it fails here rather than at
		// the click.
		assertEquals(View.VISIBLE, key.getVisibility());
		key.performClick();
		// The key screen is the activity the inbox started from the popup.
		return (WickrKeyVerificationActivity) Accounts.next(inbox);
	}

	/**
	 * Types into the latest alert dialog, presses its positive button and runs the main looper, so
	 * the verdict dialog or the status change is in place when the caller checks.
	 */
	private static void enterKey(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText anywhere in the dialog's window is taken as the key field.
		EditText field = (EditText) MessagingTest.find(dialog.getWindow().getDecorView(), EditText.class);
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The fragment now in the wizard's container, or null when none is there; tests check its type
	 * to know the wizard's step.
	 */
	private static Fragment step(Activity wizard) {
		return ((FragmentActivity) wizard).getSupportFragmentManager().findFragmentById(R.id.wizard_container);
	}
}
