/*
 * Runs either as a plain main program or as a Robolectric test. main hands the class to JUnit,
 * whose single test launches the app from the login activity and follows started activities until
 * one starts nothing. The test then draws the front activity's view tree into a bitmap and saves
 * it as a PNG under target. launch and screenshot are public so that other tests can reuse them.
 */
package com.lanbetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanbetro.gui.login.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import wickrserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the server stand-in, then the app under Robolectric (the
 * Application from the manifest, then the launcher activity, following the activities it starts as
 * the system would) and writes a PNG of the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) throws Exception {
		// Running the class through JUnitCore gives it the Robolectric runner that the Android
		// classes here need; failures are printed and turn into exit code 1.
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher and follows what it starts; returns the activity in front. */
	public static Activity launch() throws Exception {
		StandInServer.start(0);
		Activity top = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		Intent next;
		// Each activity is built and set up, and the loop stops at the first one that started
		// nothing, which is the one returned.
		while ((next = shadowOf(top).getNextStartedActivity()) != null) {
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(c, next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		return top;
	}

	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A decor view that was never laid out reports a size of zero, so 480 x 800 is used
		// instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		// Measuring and laying out with exact specs forces the tree to that size, so draw has
		// bounds to work with.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target", name);
		// Creates target when it is missing, so the stream can open.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return out;
	}

	@Test
	public void start() throws Exception {
		Activity top = launch();
		System.out.println("screen: " + top.getClass().getName() + " -> " + screenshot(top, "start-screen.png"));
	}
}
