/*
 * Stand-in for ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient (httpclientandroidlib).
 * The app only declares a field of this type; the requests of the android-async-http stand-in
 * go through java.net.HttpURLConnection instead.
 */
package ch.boye.httpclientandroidlib.impl.client;

/**
 * Empty, unlike the library's client, which has constructors and execute methods.
 */
public class DefaultHttpClient {
}
