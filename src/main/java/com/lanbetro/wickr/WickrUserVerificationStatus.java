/*
 * Three verification levels for a user, each paired with a fixed int code, 0 unverified through 2
 * verified, which getValue returns.
 */
package com.lanbetro.wickr;

/**
 * WickrUserVerificationStatus defines the valid verification status levels.
 *
 */
public enum WickrUserVerificationStatus {
    WICKR_UNVERIFIED(0),
    WICKR_PENDING   (1),
    WICKR_VERIFIED  (2);

    private int value;

    private WickrUserVerificationStatus( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
