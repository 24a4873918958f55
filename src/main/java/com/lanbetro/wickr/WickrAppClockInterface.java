/*
 * Callback that a WickrAppClock calls on its timer thread after each tick.
 */
package com.lanbetro.wickr;

public interface WickrAppClockInterface {

	public void wickrAppClockDidTick();
	
}
