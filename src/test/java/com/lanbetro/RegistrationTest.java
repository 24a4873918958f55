/*
 * Tests account set-up through the app's screens against StandInServer: a new registration, an
 * existing account on a second device, a taken name and a partner sign-up. Each test checks the
 * server's state through account(), which finds an account by hashing the given name with the
 * account suffix added. Some tests also check the encrypted database file that the set-up leaves.
 */
package com.lanbetro;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.gui.login.LoginSetupActivity;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.partner.MD5Helper;
import com.lanbetro.wickr.WickrUtil;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.UUID;

import wickrserver.ServerState;
import wickrserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** A new account from the app's start: the server holds it, the database opens with its password's key only. */
	@Test
	public void newAccountFromTheStart() throws Exception {
		// The name is registered in mixed case but found as regalice, so the server keys the
		// account by the lower-cased name.
		assertTrue(Accounts.register("RegAlice", "correct horse") instanceof WickrInboxFragmentActivity);
		assertEquals(1, account("regalice").devices.size());

		Application app = RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath("wickr_db");
		String devId = WickrUtil.getDeviceIdentifier(app);
		// The database opens with the key made from the right password and this device's id, and
		// is closed at once.
		SQLiteDatabase.openDatabase(db.getPath(), WickrUtil.getDBKeyFromPassword("correct horse", devId), null, SQLiteDatabase.OPEN_READWRITE).close();
		try {
			// A key from any other password must make the open throw; reaching fail means it did
			// not.
			SQLiteDatabase.openDatabase(db.getPath(), WickrUtil.getDBKeyFromPassword("wrong horse", devId), null, SQLiteDatabase.OPEN_READWRITE);
			fail("opened with another password's key");
		} catch (RuntimeException expected) {
		}
	}

	/** The isSync path: an existing account set up on a fresh device with the right password. */
	@Test
	public void existingAccountOnAFreshDevice() throws Exception {
		Accounts.register("regcarol", "pw one");
		// A new device id makes the second set-up count as another device, so the server lists
		// two.
		newDevice();
		assertTrue(Accounts.setUpExisting("regcarol", "pw one") instanceof WickrInboxFragmentActivity);
		assertEquals(2, account("regcarol").devices.size());
	}

	/** The error path: a taken name (another password) gets the server's refusal on screen, and nothing is set up. */
	@Test
	public void takenNameIsRefused() throws Exception {
		Accounts.register("regdave", "pw one");
		newDevice();
		Activity top = Accounts.setUp("regdave", "pw two", false);
		assertTrue(top instanceof LoginSetupActivity);
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The assertion message is the shown text, so a failure prints what the dialog said.
		assertTrue(shown, shown.contains("taken"));
		assertEquals(1, account("regdave").devices.size());
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("wickr_db").exists());
	}

	/** Partner sign-up from set-up: the account is made at the partner, its name is then taken, and it sets up the app. */
	@Test
	public void partnerSignUp() throws Exception {
		StandInServer.start(0);
		Activity setup = Accounts.next(Robolectric.buildActivity(UserLoginActivity.class).setup().get());
		setup.findViewById(R.id.signUpButton).performClick();
		Activity signUp = Accounts.next(setup);
		((EditText) signUp.findViewById(R.id.userID)).setText("regerin");
		((EditText) signUp.findViewById(R.id.password1)).setText("pw three");
		((EditText) signUp.findViewById(R.id.password2)).setText("pw three");
		((EditText) signUp.findViewById(R.id.email)).setText("erin@example.com");
		signUp.findViewById(R.id.submit).performClick();
		String checkMail = signUp.getString(R.string.Check_your_email_and_confirm_your_account_then_login);
		Accounts.await(() -> checkMail.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The partner keeps the password as its register hash, not as typed.
		assertEquals(MD5Helper.md5ForRegister("pw three"), StandInServer.get().state.partners.get("regerin").passwordHash);

		setup.findViewById(R.id.signUpButton).performClick();
		Activity again = Accounts.next(setup);
		EditText userId = (EditText) again.findViewById(R.id.userID);
		// Focus goes into the ID field and then away to the first password field, and the wait
		// expects the taken-name error to follow; the name differs from the first only in case.
		userId.requestFocus();
		userId.setText("RegErin");
		again.findViewById(R.id.password1).requestFocus();
		Accounts.await(() -> userId.getError() != null);
		assertEquals("This user name is taken", userId.getError().toString());

		assertTrue(Accounts.register("regerin", "pw three") instanceof WickrInboxFragmentActivity);
	}

	/** Another device: its own device id, no data. */
	private static void newDevice() {
		// A random id per call gives each call a device the server has not seen.
		SharedPreferencesHelper.getPersistentPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("device_id", UUID.randomUUID().toString()).commit();
	}

	static ServerState.Account account(String name) {
		// Callers pass the name in lower case; the hash is taken of the name with the account
		// suffix added.
		return StandInServer.get().state.account(wickrcore.Core.userIdHash(name + "@axeso5"));
	}
}
