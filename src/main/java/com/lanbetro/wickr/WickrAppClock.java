/*
 * Runs a software clock that adds increment to currentTime every period milliseconds on a
 * java.util.Timer thread and then notifies each listener. setCurrentTime is the only public way to
 * start it: it stops any running timer, sets the time and schedules a new one. The whichClock
 * argument only chooses a log message.
 */
package com.lanbetro.wickr;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class WickrAppClock {
	
	private long currentTime;
	private long increment;
	private long period;
	private boolean isRunning = false;
	private Timer timer;
	
	public static final int CLOCK_LOCAL = 0;
	public static final int CLOCK_SHREDDER = 1;
	public static final int CLOCK_NON_SYNC = 2;
	
	/**
	 * Listeners are called on the timer thread, not the caller's.
	 */
	private ArrayList<WickrAppClockInterface> listeners = null;
	
	class WickrClockTask extends TimerTask {

		@Override
		public void run() {
			// The first run fires at once, since the delay is 0: starting at 1000 with increment
			// 5, listeners first see 1005.
			currentTime += increment;
			
			//call all our listeners; over a copy, since a listener may remove itself while it is called
			for (WickrAppClockInterface oneListener : new ArrayList<WickrAppClockInterface>(listeners)) {
				oneListener.wickrAppClockDidTick();
			}
		}
		
	} 
	
	public WickrAppClock(long initialValue, long increment, long period) {
		this.currentTime = initialValue;
		this.increment = increment;
		this.period = period;
		
		listeners = new ArrayList<WickrAppClockInterface>();
	}
	
	private void start(int whichClock) {
		if (!isRunning) {			
			timer = new Timer();
			timer.scheduleAtFixedRate(new WickrClockTask(), 0, period);
			isRunning = true;
            switch (whichClock) {
                case CLOCK_LOCAL:
                    break;
                case CLOCK_SHREDDER:
                    Timber.d("Shredder clock start");
                    break;
                case CLOCK_NON_SYNC:
                    Timber.d("NonSync clock start");
            }
		}
	}
	
	public void stop(int whichClock) {
		if (isRunning) {
			// A cancelled Timer cannot be rescheduled, so timer is dropped and start creates a
			// fresh one.
			timer.cancel();
			timer.purge();
			isRunning = false;
			timer = null;
            switch (whichClock) {
                case CLOCK_LOCAL:
                    break;
                case CLOCK_SHREDDER:
                    Timber.d("Shredder clock stop");
                    break;
                case CLOCK_NON_SYNC:
                    Timber.d("NonSync clock stop");
            }
		}
	}
	
	/**
	 * Restarting makes the new time take effect from an immediate tick rather than mid-period.
	 */
	public void setCurrentTime(long newTime, int whichClock) {
		//check if we are running
		if (isRunning) {
			stop(whichClock);
		}
			
		currentTime = newTime;
		
		start(whichClock);
	}
	
	public long getCurrentTime() {
		return currentTime;
	}
	
	public void addListener(WickrAppClockInterface listener) {
		listeners.add(listener);
	}
	
	public void removeListener(WickrAppClockInterface listener) {
		listeners.remove(listener);
	}
	
	public boolean isRunning() {
		return isRunning;
	}
}
