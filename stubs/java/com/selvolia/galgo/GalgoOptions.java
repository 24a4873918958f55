/*
 * Stand-in for com.selvolia.galgo.GalgoOptions (Galgo, the on-screen log overlay, as relocated
 * into this package). The app only passes an instance through to Galgo.enable and never builds
 * or reads one, so the type carries no settings.
 */
package com.selvolia.galgo;

public final class GalgoOptions {
}
