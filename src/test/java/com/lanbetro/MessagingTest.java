package com.lanbetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.Header;

import com.axeso5.messenger.R;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.services.WickrDownloadManagerService;
import com.lanbetro.wickr.WickrAppClock;
import com.lanbetro.wickr.WickrAsyncHttp;
import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import wickrcore.Core;
import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages between two accounts, driven through the inbox and conversation screens. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	/** The download service while it runs (one per app, as the system keeps it). */
	static ServiceController<WickrDownloadManagerService> downloads;

	/** The phone's address book, empty. */
	@Before
	public void addressBook() {
		downloads = null;
		ContactsTest.AddressBook.entries = new String[0][];
		Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create("com.android.contacts");
	}

	/** alice sends "hello bob" with a 10-second timer; bob, set up on a fresh device, reads it once and then it is gone. */
	@Test
	public void textIsSentReadAndDestroyed() throws Exception {
		Accounts.register("bob05", "bob pass");
		Activity aliceInbox = Accounts.register("alice05", "alice pass");
		ConvoDetailActivity convo = newConversation(aliceInbox, "bob05");
		convo.findViewById(R.id.timerOption).performClick();
		((SeekBar) convo.findViewById(R.id.timerSeekBar)).setProgress(0);   // 10 seconds
		send(convo, "hello bob");

		Activity bobInbox = Accounts.setUpExisting("bob05", "bob pass");
		clickRefresh(bobInbox);
		ListView convos = (ListView) bobInbox.findViewById(android.R.id.list);
		await(() -> convos.getCount() == 1);
		assertEquals("alice05", text(row(convos, 0), R.id.conversation_name));

		ConvoDetailActivity read = open(bobInbox, convos);
		ListView messages = (ListView) read.findViewById(R.id.list);
		View row = row(messages, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.decryptImageView).getVisibility());
		messages.performItemClick(row, 0, 0);
		await(() -> "hello bob".equals(text(row(messages, 0), R.id.msgContentView)));
		ServerState.Message sent = StandInServer.get().state.messages.values().stream()
				.filter(m -> m.senderHash.equals(Core.userIdHash("alice05@axeso5"))).findFirst().get();
		await(() -> sent.opened.containsKey(Core.userIdHash("bob05@axeso5")));   // the open state is synced

		WickrAppClock clock = WickrSession.getActiveSession().getLocalAppClock();
		clock.setCurrentTime(clock.getCurrentTime() + 11, WickrAppClock.CLOCK_LOCAL);
		await(() -> layout(read) && messages.getCount() == 0);
	}

	/**
	 * A message to an account that is gone fails; its error popup retries it (failing again) and deletes it. A post
	 * that the server refuses fails too, and its retry goes out.
	 */
	@Test
	public void failedUploadOffersRetryAndDelete() throws Exception {
		Accounts.register("bob06", "bob pass");
		Activity inbox = Accounts.register("alice06", "alice pass");
		ConvoDetailActivity convo = newConversation(inbox, "bob06");
		StandInServer.get().state.account(Core.userIdHash("bob06@axeso5")).killed = true;
		((EditText) convo.findViewById(R.id.messageField)).setText("are you there");
		convo.findViewById(R.id.sendButton).performClick();
		ListView messages = (ListView) convo.findViewById(R.id.list);
		await(() -> messages.getCount() == 1 && failed(messages));
		assertEquals(convo.getString(R.string.message_has_error), ((TextView) row(messages, 0).findViewById(R.id.errorTextView)).getText().toString());

		AlertDialog popup = errorPopup(messages);
		assertEquals(View.GONE, popup.findViewById(R.id.retrySpecific).getVisibility());
		assertTrue(((TextView) popup.findViewById(R.id.errorStringTextView)).getText().toString().contains("bob06"));
		WickrMessage first = (WickrMessage) messages.getItemAtPosition(0);
		popup.findViewById(R.id.retry).performClick();
		await(() -> messages.getCount() == 1 && messages.getItemAtPosition(0) != first && failed(messages));

		errorPopup(messages).findViewById(R.id.delete).performClick();
		await(() -> messages.getCount() == 0);
		assertEquals(0, StandInServer.get().state.messages.values().stream().filter(m -> m.pending.contains(Core.userIdHash("bob06@axeso5"))).count());

		StandInServer.get().state.account(Core.userIdHash("bob06@axeso5")).killed = false;
		Accounts.fail("postMessage.php", 1);
		((EditText) convo.findViewById(R.id.messageField)).setText("still there?");
		convo.findViewById(R.id.sendButton).performClick();
		await(() -> messages.getCount() == 1 && failed(messages));
		errorPopup(messages).findViewById(R.id.retry).performClick();
		await(() -> StandInServer.get().state.messages.values().stream().anyMatch(m -> m.pending.contains(Core.userIdHash("bob06@axeso5"))));
	}

	/** While bob's inbox is in front, a push makes the app fetch the message that has just arrived. */
	@Test
	public void pushFetchesTheNextMessage() throws Exception {
		Accounts.register("bob07", "bob pass");
		send(newConversation(Accounts.register("alice07", "alice pass"), "bob07"), "ping");
		ServerState state = StandInServer.get().state;
		String bob = Core.userIdHash("bob07@axeso5");
		ServerState.Message held;
		synchronized (state) {   // the message arrives only once bob's inbox is in front
			held = state.messages.values().stream().filter(m -> m.pending.contains(bob)).findFirst().get();
			state.messages.remove(held.id);
		}
		Activity bobInbox = Accounts.setUpExisting("bob07", "bob pass");
		runDownloads();
		ListView convos = (ListView) bobInbox.findViewById(android.R.id.list);
		assertEquals(0, convos.getCount());

		synchronized (state) {
			state.messages.put(held.id, held);
		}
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.examplecorp.messenger").putExtra("num", "1"), null);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		// with the inbox in front the notification only sounds, but the system still needs its small icon
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getSmallIcon());
		await(() -> convos.getCount() == 1);
	}

	/** A message check and then a download that the server fails are tried again on the next refresh: the message arrives and reads. */
	@Test
	public void failedCheckAndDownloadAreTriedAgain() throws Exception {
		Accounts.register("bob10", "bob pass");
		send(newConversation(Accounts.register("alice10", "alice pass"), "bob10"), "second try");
		java.util.concurrent.atomic.AtomicInteger checks = Accounts.fail("newMessageCheck.php", 1), downloads = Accounts.fail("downloadMessage.php", 1);
		try {
			Activity bobInbox = Accounts.setUpExisting("bob10", "bob pass");
			ListView convos = (ListView) bobInbox.findViewById(android.R.id.list);
			await(() -> checks.get() == 0);
			await(() -> {
				if (convos.getCount() == 0 || downloads.get() > 0) {
					clickRefresh(bobInbox);
				}
				return convos.getCount() == 1 && downloads.get() == 0;
			});
			ListView messages = (ListView) open(bobInbox, convos).findViewById(R.id.list);
			await(() -> {
				messages.performItemClick(row(messages, 0), 0, 0);
				return "second try".equals(text(row(messages, 0), R.id.msgContentView));
			});
		} finally {
			checks.set(0);
			downloads.set(0);
		}
	}

	/** A recipient that does not exist is refused: the search says so and sending stays off. */
	@Test
	public void unknownRecipientIsRefused() throws Exception {
		ConvoDetailActivity convo = search(Accounts.register("alice08", "alice pass"), "nobody08");
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.notFoundTextView).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notFoundTextView)).getText().toString().contains("nobody08"));
		assertFalse(convo.findViewById(R.id.sendButton).isEnabled());
	}

	/** Each thread posts the parameters it added itself, even when another thread posts between its add and its post. */
	@Test
	public void eachThreadPostsItsOwnParameters() throws Exception {
		StandInServer server = StandInServer.start(0);
		WickrAsyncHttp http = new WickrAsyncHttp(RuntimeEnvironment.getApplication(), true);
		BinaryHttpResponseHandler ignore = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			}
		};
		http.addStringParameters("json_secure", "from A");
		Thread b = new Thread(() -> {
			http.addStringParameters("json_secure", "from B", "json_id", "B's app");
			http.post(server.baseUrl() + "/threadB.php", ignore);
		});
		b.start();
		b.join();
		http.post(server.baseUrl() + "/threadA.php", ignore);
		Accounts.await(() -> server.seen.containsKey("threadA.php") && server.seen.containsKey("threadB.php"));
		java.util.Map<String, byte[]> sentA = server.seen.get("threadA.php").get(0), sentB = server.seen.get("threadB.php").get(0);
		assertArrayEquals("from A".getBytes("UTF-8"), sentA.get("json_secure"));
		assertFalse(sentA.containsKey("json_id"));
		assertArrayEquals("from B".getBytes("UTF-8"), sentB.get("json_secure"));
		assertArrayEquals("B's app".getBytes("UTF-8"), sentB.get("json_id"));
	}

	/** The conversation screen for a new conversation with the user named, found through the search row. */
	static ConvoDetailActivity newConversation(Activity inbox, String name) {
		ConvoDetailActivity convo = search(inbox, name);
		await(() -> convo.findViewById(R.id.sendButton).isEnabled());
		return convo;
	}

	/** Opens a new conversation and searches for the name typed in "To:". */
	static ConvoDetailActivity search(Activity inbox, String name) {
		shadowOf(inbox).clickMenuItem(R.id.newConvo);
		ConvoDetailActivity convo = (ConvoDetailActivity) Accounts.next(inbox);
		((EditText) convo.findViewById(R.id.toField)).setText(name);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) convo.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list).performClick();   // "Search for ... ID"
		return convo;
	}

	static boolean failed(ListView messages) {
		return row(messages, 0).findViewById(R.id.errorCircle).getVisibility() == View.VISIBLE;
	}

	static AlertDialog errorPopup(ListView messages) {
		row(messages, 0).findViewById(R.id.errorCircle).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the text and sends it; waits until the server holds the message. */
	static void send(ConvoDetailActivity convo, String text) {
		ServerState state = StandInServer.get().state;
		int before = state.messages.size();
		((EditText) convo.findViewById(R.id.messageField)).setText(text);
		convo.findViewById(R.id.sendButton).performClick();
		await(() -> state.messages.size() > before);
	}

	/** Taps the inbox's refresh item and runs the download service it starts. */
	static void clickRefresh(Activity inbox) {
		find(inbox.getWindow().getDecorView(), com.manuelpeinado.refreshactionitem.RefreshActionItem.class).getChildAt(0).performClick();
		runDownloads();
	}

	/** Hands the message checks the app started to its download service, as the system would. */
	static void runDownloads() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(WickrDownloadManagerService.class.getName())) {
				if (downloads == null) {
					downloads = Robolectric.buildService(WickrDownloadManagerService.class, started).create();
				}
				downloads.withIntent(started).startCommand(0, 1);
			}
		}
	}

	static ConvoDetailActivity open(Activity inbox, ListView convos) {
		convos.performItemClick(row(convos, 0), 0, 0);
		return (ConvoDetailActivity) Accounts.next(inbox);
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Lays the screen out as a device would, so lists know their visible rows. */
	static boolean layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return true;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void await(BooleanSupplier done) {
		Accounts.await(() -> {
			runDownloads();
			return done.getAsBoolean();
		});
	}
}
