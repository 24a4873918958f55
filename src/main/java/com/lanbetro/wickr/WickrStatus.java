/*
 * Wraps one int result code. isError counts only negative values as errors, so zero and every
 * positive code count as success, and toString prints the raw number.
 */
package com.lanbetro.wickr;

/**
 * The status the native library reports. Natives given a status write their result into it:
 * 0 or a positive value is clean, a negative value is an error.
 */
public class WickrStatus {

	private int value;

	public WickrStatus(int value) {
		this.value = value;
	}

	public boolean isError() {
		return value < 0;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "status " + value;
	}
}
