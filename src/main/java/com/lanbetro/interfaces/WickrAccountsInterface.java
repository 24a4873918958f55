/*
 * Reports the device manager's server calls: a started and returned pair around each call, then
 * its reply bytes or an error message.
 */
package com.lanbetro.interfaces;

/**
 * Receives the device manager's server calls: when one starts and returns, its reply with the
 * kind of call (a WickrUtil call constant), or an error message for the user.
 */
public interface WickrAccountsInterface {
	void wickrServerCallStarted();

	void wickrServerCallReturned();

	void wickrServerReturn(byte[] data, char type);

	void wickrOnServerError(String msg);
}
