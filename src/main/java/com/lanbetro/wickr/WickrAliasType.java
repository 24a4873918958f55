/*
 * Names the kinds of alias a user search can take, each paired with a fixed int returned by
 * getValue.
 */
package com.lanbetro.wickr;

/**
 * The kind of an alias a user can be found by. The value is the zero-based index the native user
 * search takes; an invalid alias has none.
 */
public enum WickrAliasType {
	WICKR_USERNAME_ALIAS(0),
	WICKR_EMAIL_ALIAS(1),
	WICKR_PHONE_ALIAS(2),
	WICKR_PARTNER_ALIAS(3),
	WICKR_INVALID_ALIAS(-1);

	private final int value;

	WickrAliasType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
