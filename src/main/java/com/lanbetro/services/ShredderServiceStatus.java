package com.lanbetro.services;

/**
 * ShredderServiceStatus is an enum for storing the current status of the 
 * shredder service:
 * SHREDDER_STOPPED - Service is currently Stopped and is not shredding messages
 * SHREDDER_RUNNING - Service is currently running and ready to be paused
 * SHREDDER_PAUSED - Shredder has been paused and is ready to continue shredding
 * SHREDDER_FULL_RUN - Shredder is going through ALL messages and will overwrite
 * and delete all of them.
*/

public enum ShredderServiceStatus {
	/**
	 * SHREDDER_FULL_RUN is its own state apart from SHREDDER_RUNNING, so a check for RUNNING alone
	 * does not match a full run.
	 */
	SHREDDER_STOPPED, SHREDDER_RUNNING, SHREDDER_PAUSED, 
	SHREDDER_FULL_RUN
}
