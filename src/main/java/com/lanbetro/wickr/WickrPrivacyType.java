/*
 * Two list modes; getValue gives the number changeMode sends: 0 block, 1 allow.
 */
package com.lanbetro.wickr;

public enum WickrPrivacyType {
	WICKR_PRIVACY_BLACK(0),
	WICKR_PRIVACY_WHITE(1);
	
	private int value;

    private WickrPrivacyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
