/*
 * Stand-in for com.inaka.galgo.Galgo (Galgo, the on-screen log overlay, served only from
 * JitPack). The app only switches it on; with nothing ever logged through it there is no overlay
 * to draw, so enabling records the application context and the options it was given.
 */
package com.inaka.galgo;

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
