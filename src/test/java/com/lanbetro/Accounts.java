// Shared test helper: sets up accounts and logs in by driving the app's own screens against the stand-in server.
package com.lanbetro;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.gui.fragments.WickrWelcomeFragment;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.services.RegistrationService;
import com.lanbetro.services.WickrDownloadManagerService;
import com.lanbetro.services.WickrUploadManagerService;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import wickrserver.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Static helpers only, and the private constructor stops anyone from creating an instance. The
 * flows depend on the started activities and services that Robolectric records, and each helper
 * consumes the next started intent, so calls must follow the order in which the screens start one
 * another.
 */
public final class Accounts {

	private Accounts() {
	}

	/** Creates an account from a fresh start through set-up and the login that follows; returns the inbox. */
	public static Activity register(String name, String password) {
		return inbox(setUp(name, password, false));
	}

	/** Erases this device's data, then sets up an existing account on it (the isSync path); returns the inbox. */
	public static Activity setUpExisting(String name, String password) {
		return inbox(setUp(name, password, true));
	}

	/** Starts the app and logs in, typing the password unless it is remembered; returns the inbox. */
	public static Activity login(String password) {
		start();
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// If the login screen started something on its own during setup, the remembered-password
		// path is taken and nothing is typed; otherwise the Done action on the password field
		// submits the password.
		if (shadowOf(login).peekNextStartedActivity() == null) {
			EditText field = (EditText) login.findViewById(R.id.passField);
			field.setText(password);
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		return inbox(next(login));
	}

	/**
	 * Erases the data (the app's reset), then fills in set-up and waits for the registration; returns
	 * the screen in front: LoginResumeActivity logging in, or LoginSetupActivity showing the error.
	 */
	public static Activity setUp(String name, String password, boolean existing) {
		start();
		// A session left active by an earlier call is logged out, after pending work has settled,
		// before the reset erases the data.
		if (WickrSession.getActiveSession() != null) {
			settle();
			WickrSession.getActiveSession().logout(true);
		}
		WickrUtil.resetApp(RuntimeEnvironment.getApplication());
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// next builds whatever the login screen started; the views looked up below belong to the
		// set-up form.
		Activity setup = next(login);
		((EditText) setup.findViewById(R.id.setupUserID)).setText(name);
		((EditText) setup.findViewById(R.id.setupPassword)).setText(password);
		setup.findViewById(existing ? R.id.existingAccButton : R.id.newAccButton).performClick();
		Activity loading = next(setup);
		Intent service;
		// Started services are consumed in order until the registration service's intent turns up;
		// any started before it are skipped.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(RegistrationService.class.getName()));
		// The registration runs on this thread by building the intent service and handling the
		// intent directly, so its outcome is in place before the loading screen is waited on.
		Robolectric.buildIntentService(RegistrationService.class, service).create().handleIntent();
		// The loading screen's result is fed to set-up; if set-up then stays open, it is returned
		// with its error for inbox to report.
		back(loading, setup);
		if (!setup.isFinishing()) {
			return setup;
		}
		// On success set-up finishes too, its result goes to the login screen, and whatever that
		// screen starts is returned.
		back(setup, login);
		return next(login);
	}

	/**
	 * Starts the server stand-in and binds the services the session binds as Android would: to the
	 * service's own binder, and not at all when it gives none.
	 */
	private static void start() {
		// An IOException from starting the server becomes an AssertionError, so callers need no
		// throws clause.
		try {
			StandInServer.start(0);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		// Each service is created for real, so its own onBind result decides how Robolectric's
		// shadow answers later bindService calls for it.
		for (Class<? extends Service> c : new Class[] {WickrDownloadManagerService.class, WickrUploadManagerService.class}) {
			Intent intent = new Intent(app, c);
			IBinder binder = Robolectric.buildService(c, intent).create().get().onBind(intent);
			if (binder == null) {
				// With no binder, binding to the component is declared to fail.
				shadowOf(app).declareComponentUnbindable(intent.getComponent());
			} else {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
			}
		}
	}

	/** Builds the activity that from started last and brings it to the front. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once when from started no activity, naming from in the message.
		assertTrue(from + " started nothing", intent != null);
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity next = Robolectric.buildActivity(c, intent).setup().get();
			// Idling the main looper runs whatever the new activity posted while starting.
			ShadowLooper.idleMainLooper();
			return next;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for child to finish, then hands its result to parent. */
	public static void back(Activity child, Activity parent) {
		await(child::isFinishing);
		// The result is delivered with child's own intent as the request, so parent sees the code
		// and data child set before finishing.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until done holds, for at most 30 s of background work. */
	public static void await(BooleanSupplier done) {
		// Each round idles the looper and then sleeps 10 ms, so 3000 rounds allow about 30 s; the
		// condition is checked before each round.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checked again after the loop, so a condition that turns true during the last round still
		// passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Has the stand-in server answer the script with an HTTP error the given number of times, then as before; set the count to 0 to end it early. */
	public static java.util.concurrent.atomic.AtomicInteger fail(String script, int times) {
		StandInServer server = StandInServer.get();
		// The script's current handler is read through reflection from the server's handlers map,
		// so it can still be called once the failures are used up.
		java.util.Map<String, StandInServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
		StandInServer.Handler served = handlers.get(script);
		java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(times);
		// Each request lowers the counter, never below 0, and gets an empty 500 reply while the
		// value before lowering was positive; with times = 2 the first two requests fail and the
		// third reaches the earlier handler.
		server.on(script, form -> left.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? new StandInServer.Reply(500, "text/plain", new byte[0]) : served.handle(form));
		return left;
	}

	/** Lets the background work and replies in flight land: returns once the main looper stays idle for 0.1 s. */
	public static void settle() {
		for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
			// quiet counts consecutive idle checks and resets on any busy one; five in a row, 20
			// ms apart, make 0.1 s, and 500 rounds cap the wait at about 10 s without failing.
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Follows a login screen that is finishing to the inbox, past the wizard a new user sees. */
	private static Activity inbox(Activity resume) {
		// When set-up stayed open, the message carries the text of the latest alert dialog, so a
		// refused registration reports its error.
		assertTrue("set-up refused: " + (resume instanceof LoginResumeActivity ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()),
				resume instanceof LoginResumeActivity);
		// next needs the activity the resume screen started, so this waits until that screen is
		// finishing.
		await(resume::isFinishing);
		Activity top = next(resume);
		if (top instanceof WickrWizardActivity) {
			final Activity wizard = top;
			// the welcome step moves on by itself; the later ones are passed over
			await(() -> !(ReflectionHelpers.getField(wizard, "currentWizardFragment") instanceof WickrWelcomeFragment));
			// At most five advanceWizard calls, stopping as soon as the wizard finishes; next then
			// builds the activity the wizard started.
			for (int step = 0; step < 5 && !top.isFinishing(); step++) {
				((WickrWizardActivity) top).advanceWizard();
				ShadowLooper.idleMainLooper();
			}
			top = next(top);
		}
		// Background replies started by the login are allowed to land before the screen is handed
		// back.
		settle();
		return top;
	}
}
