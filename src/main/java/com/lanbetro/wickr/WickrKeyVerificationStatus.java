/*
 * Pairs each key verification state with an integer code; statusWithValue turns a code back into
 * its state, and returns null for any code other than 0, 1 or 2, so callers must check for null.
 */
package com.lanbetro.wickr;

/**
 * Keeps track of the key verification status
 *
 */
public enum WickrKeyVerificationStatus {
    /**
     * Each code here must match its case in statusWithValue, or the round trip fails.
     */
    KEY_VERIFICATION_NONE(0),
    KEY_VERIFICATION_VERIFIED(1),
    KEY_VERIFICATION_FAILED(2);

    private int value;

    private WickrKeyVerificationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static WickrKeyVerificationStatus statusWithValue(int value) {
        switch (value) {
            case 0:
                return KEY_VERIFICATION_NONE;
            case 1:
                return KEY_VERIFICATION_VERIFIED;
            case 2:
                return KEY_VERIFICATION_FAILED;
            default:
                return null;
        }
    }
}
