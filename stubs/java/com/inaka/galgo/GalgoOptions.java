/*
 * Stand-in for com.inaka.galgo.GalgoOptions (Galgo, the on-screen log overlay, served only
 * from JitPack). The app only passes an instance through to Galgo.enable and never builds
 * or reads one, so the type carries no settings.
 */
package com.inaka.galgo;

public final class GalgoOptions {
}
