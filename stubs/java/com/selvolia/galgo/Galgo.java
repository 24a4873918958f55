/*
 * Stand-in for com.selvolia.galgo.Galgo (Galgo, the on-screen log overlay, as relocated into this
 * package). The app only switches it on; with nothing ever logged through it there is no overlay
 * to draw, so enabling records the application context and the options it was given.
 */
package com.selvolia.galgo;

import android.content.Context;

public final class Galgo {

	private static Context appContext;
	private static GalgoOptions options;

	private Galgo() {
	}

	public static synchronized void enable(Context context, GalgoOptions galgoOptions) {
		appContext = context.getApplicationContext();
		options = galgoOptions;
	}
}
