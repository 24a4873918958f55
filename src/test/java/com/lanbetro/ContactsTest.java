package com.lanbetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrInviteFriendActivity;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.gui.fragments.ContactManagementFragment;
import com.lanbetro.gui.fragments.ContactPopupFragment;
import com.lanbetro.wickr.PartnerUser;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static final String PW = "contacts pass 1";

	/** A typed ID is looked up in the popup, found and listed in the contacts tab; an unknown one is reported. */
	@Test
	public void typedIdIsFoundAndAdded() {
		Accounts.register("ctbob", PW);
		Activity inbox = Accounts.register("ctalice", PW);
		addressBook();
		ContactManagementFragment contacts = contactsTab(inbox);

		ContactPopupFragment popup = lookUp(contacts, "ctbob");
		Accounts.await(() -> popup.getRepresentedUser() != null);
		assertEquals("ctbob", text(popup, R.id.usernameTextView));
		popup.getView().findViewById(R.id.closeButton).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(listed(contacts).contains("ctbob@axeso5"));

		ContactPopupFragment unknown = lookUp(contacts, "ctnobody");
		Accounts.await(() -> unknown.getView().findViewById(R.id.notFoundTextView).getVisibility() == View.VISIBLE);
		assertEquals("ctnobody could not be found.", text(unknown, R.id.notFoundTextView));
	}

	/**
	 * Tapped address-book entries are checked: one whose e-mail an account linked opens as that user, another is not found.
	 * A search that matches a contact's e-mail lists him by it and leaves his number in the address book.
	 */
	@Test
	public void addressBookEntryCheckedInPopup() {
		Accounts.register("ctnina", PW);
		account("ctnina@axeso5").linkedIds.put("nina@example.org", 0);
		Activity inbox = Accounts.register("ctoli", PW);
		addressBook(new String[]{"5", "Nina", "Nina@Example.org"}, new String[]{"6", "Paul P", "+15551230099"}, new String[]{"6", "Paul P", "paul@example.org"});
		ContactManagementFragment contacts = contactsTab(inbox);

		ContactPopupFragment nina = tapContact(contacts, "Nina@Example.org");
		Accounts.await(() -> nina.getRepresentedUser() != null);
		assertEquals("ctnina@axeso5", nina.getRepresentedUser().getUserAlias());
		click(nina, R.id.closeButton);

		ContactPopupFragment paul = tapContact(contacts, "Paul P");
		Accounts.await(() -> paul.getView().findViewById(R.id.inviteButton).getVisibility() == View.VISIBLE);
		assertEquals("Paul P could not be found.", text(paul, R.id.notFoundTextView));
		click(paul, R.id.closeButton);

		// A search that matches his e-mail leaves his number in the address book.
		((EditText) contacts.getView().findViewById(R.id.searchField)).setText("paul@");
		Accounts.await(() -> contacts.getListAdapter().getCount() == 3);
		assertEquals("Paul P (paul@example.org)", contacts.getListAdapter().getItem(1).toString());
		assertEquals("[+15551230099]", ContactFetcher.getInstance().getContacts().stream().filter(c -> c.id.equals("6")).findFirst().get().numbers.toString());
	}

	/** The login scan of the address book finds the account that linked a contact's phone number. */
	@Test
	public void addressBookScanFindsLinkedAccount() {
		Accounts.register("ctcarol", PW);
		account("ctcarol@axeso5").linkedIds.put("+1 555 123 0042", 1);
		Accounts.register("ctdave", PW);
		// Carol's second number comes after the linked one: every number of a contact is scanned.
		addressBook(new String[]{"7", "Carol C", "+15551230042"}, new String[]{"7", "Carol C", "+15551230043"}, new String[]{"8", "Nobody", "nobody@example.org"});
		Activity inbox = Accounts.login(PW);

		Accounts.await(() -> WickrUser.getUserWithAlias("ctcarol@axeso5") != null);
		WickrUser carol = WickrUser.getUserWithAlias("ctcarol@axeso5");
		assertEquals("Carol C", carol.getPrimaryName());
		assertTrue(carol.getIsNew());
		assertTrue(listed(contactsTab(inbox)).contains("ctcarol@axeso5"));
	}

	/** A contact renamed and starred in the popup is backed up, and restored when the account is set up on a fresh device. */
	@Test
	public void renamedStarredContactRestoredOnFreshDevice() {
		Accounts.register("cterin", PW);
		Activity inbox = Accounts.register("ctfred", PW);
		addressBook();
		ContactPopupFragment popup = lookUp(contactsTab(inbox), "cterin");
		Accounts.await(() -> popup.getRepresentedUser() != null);
		click(popup, R.id.editButton);
		((EditText) popup.getView().findViewById(R.id.nameEditText)).setText("Erin E");
		click(popup, R.id.closeButton);
		click(popup, R.id.favoriteUnfavoriteImage);
		click(popup, R.id.closeButton);
		Accounts.await(() -> account("ctfred@axeso5").contactsVersion > 0);

		Accounts.setUpExisting("ctfred", PW);
		Accounts.await(() -> WickrUser.getUserWithAlias("cterin@axeso5") != null);
		WickrUser erin = WickrUser.getUserWithAlias("cterin@axeso5");
		assertEquals("Erin E", erin.getUserName());
		assertTrue(erin.getIsStarred());
	}

	/** Tapping a phone contact on the invite screen hands the SMS app an invite to it with the user's ID; the e-mail tab lists the e-mail contacts, and Up leaves without an invite. */
	@Test
	public void inviteBySmsMakesTheSmsIntent() {
		Accounts.register("cthal", PW);
		addressBook(new String[]{"3", "Ivy", "+15551230077"}, new String[]{"4", "Jon", "jon@example.org"});
		WickrInviteFriendActivity invite = Robolectric.buildActivity(WickrInviteFriendActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) invite.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:+15551230077", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith(" ID is cthal"));

		invite.findViewById(R.id.WickrEmail).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Jon", ((Contact) list.getAdapter().getItem(0)).displayName);

		// Only the invite item sends: with none checked it asks for one; Up just leaves.
		shadowOf(invite).clickMenuItem(R.id.sendInvite);
		assertEquals(1, ShadowToast.shownToastCount());
		shadowOf(invite).clickMenuItem(android.R.id.home);
		assertTrue(invite.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * A partner friend request made from one account's contacts tab is pending for the other, who accepts it; the
	 * confirmed friend, who has a messaging account, is then listed as that user, and a conversation with him opens.
	 */
	@Test
	public void partnerFriendRequestConfirmed() {
		Accounts.register("ctjoe", PW);
		Activity inbox = Accounts.register("ctkim", PW);
		addressBook();
		contactsTab(inbox);
		shadowOf(inbox).clickMenuItem(R.id.newcontact);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("ctjoe");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Accounts.await(() -> "A friend request was sent to ctjoe".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Integer.valueOf(1), StandInServer.get().state.partnerFriends.get("ctjoe").get("ctkim"));

		inbox = Accounts.setUpExisting("ctjoe", PW);
		Accounts.await(() -> PartnerUser.getUserCacheList().size() == 1);
		ContactManagementFragment contacts = contactsTab(inbox);
		ListView list = contacts.getListView();
		int row = 0;
		while (!(list.getAdapter().getItem(row) instanceof PartnerUser)) {
			row++;
		}
		assertEquals("ctkim", ((PartnerUser) list.getAdapter().getItem(row)).getUserName());
		list.getAdapter().getView(row, null, list).findViewById(R.id.accept_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Accounts.await(() -> PartnerUser.getUserWithName("ctkim").getStatus() == 0);
		assertEquals(Integer.valueOf(0), StandInServer.get().state.partnerFriends.get("ctkim").get("ctjoe"));

		Accounts.await(() -> PartnerUser.getUserWithName("ctkim").getWickrUser() != null);
		ShadowLooper.idleMainLooper();
		int kim = 0;
		while (!(list.getAdapter().getItem(kim) instanceof PartnerUser)) {
			kim++;
		}
		list.getAdapter().getView(kim, null, list).findViewById(R.id.conversation_button).performClick();
		ConvoDetailActivity convo = (ConvoDetailActivity) Accounts.next(inbox);
		WickrUser[] with = WickrConvo.getConvoWithID(convo.getIntent().getIntExtra(ConvoDetailActivity.CONVO_DETAIL_ID, -1)).getAllUsers();
		assertEquals(1, with.length);
		assertEquals("ctkim@axeso5", with[0].getUserAlias());
	}

	/** Blocking a contact from the popup puts him on the account's block list on the server. */
	@Test
	public void blockFromPopupReachesServerList() {
		Accounts.register("ctlee", PW);
		Activity inbox = Accounts.register("ctmia", PW);
		addressBook();
		ContactPopupFragment popup = lookUp(contactsTab(inbox), "ctlee");
		Accounts.await(() -> popup.getRepresentedUser() != null);
		click(popup, R.id.blockImage);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String lee = account("ctlee@axeso5").userIdHash;
		Accounts.await(() -> account("ctmia@axeso5").privacyList.contains(lee) && popup.getRepresentedUser().isOnPrivacyList());
	}

	/** The address book the phone holds; each entry: contact id, name, phone number or e-mail address. */
	private static void addressBook(String[]... entries) {
		AddressBook.entries = entries;
		Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
		ContactFetcher.getInstance().reset();
	}

	public static class AddressBook extends ContentProvider {
		static String[][] entries = new String[0][];

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.getPath().contains("phones");
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] e : entries) {
				if (e[2].contains("@") == phones) {
					continue;
				}
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// data4 is a number's normalized form; on an e-mail row it is the address's own label, unset here
					row[i] = projection[i].equals("contact_id") ? e[0] : projection[i].equals("display_name") ? e[1]
							: projection[i].equals("data4") && !phones ? null : e[2];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static ContactManagementFragment contactsTab(Activity inbox) {
		((SherlockFragmentActivity) inbox).getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		return (ContactManagementFragment) ((FragmentActivity) inbox).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Types the ID in the search field and taps the "Search for ID" row; returns the popup that opens. */
	static ContactPopupFragment lookUp(ContactManagementFragment contacts, String id) {
		((EditText) contacts.getView().findViewById(R.id.searchField)).setText(id);
		ShadowLooper.idleMainLooper();
		ListAdapter adapter = contacts.getListAdapter();
		adapter.getView(adapter.getCount() - 1, null, contacts.getListView()).performClick();
		ShadowLooper.idleMainLooper();
		return (ContactPopupFragment) contacts.getActivity().getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
	}

	/** Taps the address-book entry of that name in the contacts tab; returns the popup that opens. */
	private static ContactPopupFragment tapContact(ContactManagementFragment contacts, String name) {
		ListView list = contacts.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Contact && ((Contact) item).displayName.equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ShadowLooper.idleMainLooper();
		return (ContactPopupFragment) contacts.getActivity().getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
	}

	/** The aliases of the users listed in the contacts tab. */
	private static List<String> listed(ContactManagementFragment contacts) {
		List<String> aliases = new ArrayList<String>();
		ListView list = contacts.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof WickrUser) {
				aliases.add(((WickrUser) list.getAdapter().getItem(i)).getUserAlias());
			}
		}
		return aliases;
	}

	private static void click(ContactPopupFragment popup, int id) {
		popup.getView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(ContactPopupFragment popup, int id) {
		return ((TextView) popup.getView().findViewById(id)).getText().toString();
	}

	static ServerState.Account account(String userName) {
		for (ServerState.Account a : StandInServer.get().state.accounts.values()) {
			if (a.userName.equals(userName)) {
				return a;
			}
		}
		return null;
	}
}
