package com.lanbetro.wickr;

/**
 * This class provides an interface for responses for when an operation completes
 *
 *
 */
public interface WickrQueueInterface {

    /**
     * When a Wickr Operation completes, the ViewController for which it is an input should be notified if it requires a response
     *
     * @param myOp
     *                  The Wickr Operation that was executed and needs response based on the result of operation
     *
     */
    public void operationCompleted(WickrOperation myOp);
}
