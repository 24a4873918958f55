package com.lanbetro.wickr;

/**
 * Contains details about the queried WickrUser
 *
 */
public class WickrUserValidatorResult {

    private WickrUser [] users;
    private WickrAPICode code;

    /**
     * @param user WickrUser which was validated
     * @param code A WICKR_API_CODE_* define
     */
    public WickrUserValidatorResult(WickrUser user, WickrAPICode code) {
        // A single user still goes in a one-element array, so getUser() and updateUser() can use
        // index 0.
        this.users = new WickrUser[1];
        users[0] = user;

        this.code = code;
    }

    /**
     * @param users An array of WickrUser objects which
     *              were returned for a search
     * @param code A WICKR_API_CODE_* define
     */
    public WickrUserValidatorResult(WickrUser [] users, WickrAPICode code) {

        // The array is kept as given; if it is empty, getUser() and updateUser() throw
        // ArrayIndexOutOfBoundsException.
        this.users = users;
        this.code = code;
    }

    /**
     * @param user Updates the WickrUser. The WickrUser gets set by C library for searches.
     *             This is here so that the search still includes the original user object when
     *             it is raised to the UI.
     */
    public void updateUser(WickrUser user) {
        // Only the first element is replaced; any other users stay.
        this.users[0] = user;
    }

    /**
     * @return The WickrUsers which were returned for a search
     */
    public WickrUser [] getUsers() {
        return users;
    }

    /**
     * @return The WickrUser which returned for a search
     */
    public WickrUser getUser() {
        return users[0];
    }

    /**
     * @return A WICKR_API_CODE_* define
     */
    public WickrAPICode getAPICode() {
        return code;
    }
}
