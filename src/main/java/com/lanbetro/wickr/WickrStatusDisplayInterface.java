/*
 * Callback through which an operation shows short status text such as "Validating".
 */
package com.lanbetro.wickr;

public interface WickrStatusDisplayInterface {
	public void setStatus(String msg); 
}
