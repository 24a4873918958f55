/*
 * Stand-in for ch.boye.httpclientandroidlib.Header (httpclientandroidlib, the repackaged Apache
 * HttpClient that android-async-http was built against): one name/value pair of an HTTP reply.
 */
package ch.boye.httpclientandroidlib;

/**
 * Unlike the library's Header, this declares no getElements.
 */
public interface Header {

	String getName();

	String getValue();
}
