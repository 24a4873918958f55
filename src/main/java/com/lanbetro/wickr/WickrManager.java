package com.lanbetro.wickr;

/**
 * This class keeps track of the error states and statuses the Wickr session encounters.
 *
 */
public class WickrManager {
    /**
     * Starts as WickrStatus(1), the same initial value that createKeys passes to native key
     * generation.
     */
    private WickrStatus status = new WickrStatus(1);

    /**
     * @return True if status is an error state.
     */
    public boolean isErrorState() {
        return status.isError();
    }

    public WickrStatus getStatus() { return status; }

    public void setStatus(WickrStatus status) {
        // Passing null makes isErrorState throw on its next call.
        this.status = status;
    }
}
