package com.lanbetro.wickr;

/**
 * The WickrUserValidatorInterface which is informed once the WickrUserValidator
 * has results
 *
 */
public interface WickrUserValidatorInterface {
    /**
     * Inform interface of results
     *
     * @param results
     */
    void userValidatorCompleted( WickrUserValidatorResult [] results );

    /**
     * Inform interface of failure
     *
     * @param s
     * @param code
     */
    void userValidatorFailed( WickrStatus s, WickrAPICode code );

    /**
     * There is an issue with the network
     */
    void userValidatorHasNetworkIssue();
}
