/*
 * Reports backup restore progress as server-call start and return, errors, network problems, and a
 * batch number out of the total count.
 */
package com.lanbetro.interfaces;

/**
 * Follows the restore of the account's backup onto this device: its server calls, network
 * trouble, and each batch processed.
 */
public interface WickrDeviceBackupInterface {
	void wickrServerCallStarted();

	void wickrServerCallReturned();

	void wickrOnServerError(String errorMsg);

	void wickrServerHasNetworkIssues();

	void processedBackupFromBatch(int batchNum, int totalBatchCount);
}
