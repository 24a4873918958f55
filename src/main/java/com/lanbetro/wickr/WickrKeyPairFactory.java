package com.lanbetro.wickr;

import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * Manages generation and upload of new keypairs
 *
 */
public class WickrKeyPairFactory {
	
	/** The default number of keys to upload to the server */
	public static final int DEFAULT_NUM_KEYS = 20;

    /** The number of fallbacks we add each time a new batch of keys are uploaded */
	private static final int FALLBACK_NUM_INCREMENT = 5;

    /** Each period of this many seconds since the last fallback lowers the batch size by FALLBACK_NUM_INCREMENT. */
	private static final int FALLBACK_ADJ_TIME = 2592000; // 30 days set

    /** Percentage passed to native key generation in lottery mode */
    private static final int RAND_PERCENT = 75;
    
    /** If the server reports more keys than this, lottery mode is used */
    private static final int MAX_BEFORE_RAND = 100;

	/**
	 * Once set it is never cleared in this class, so lottery mode lasts for the life of this
	 * factory.
	 */
	private boolean isLotteryMode = false;
	
	/**
	 * Determines if the client needs to generate more keys on the login receipt. Does not generate multiple batches
	 * @param numKeys the number of keys on the server
	 */
	public void updateNumKeys(int numKeys) {
		if (numKeys > MAX_BEFORE_RAND) {
			isLotteryMode = true;
		}
		
		// Keys are generated only when the server has none left, and that batch includes a
		// fallback.
		if (numKeys == 0) {
			int nextGen = getNextKeyBatchCeiling();
			createKeys(nextGen, true);
		}
	}
	
	private static void runOnUiThread(Runnable runnable) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

    /**
     * Generates requested number of keypairs and sets encrypted string for upload to server
     * @param number the desired number of keys to generate, limited by the current key batch size
     * @param fallback whether to include a fallback key in the batch
     * @return true if keys successfully created
     */
	public synchronized boolean createKeys(int number, boolean fallback) {
		int numToUpload = number;
		if (numToUpload <= 0) {
			return false;
		}
		
		int maxBatchSize = getKeyBatchSize();
		// The request is clipped to the batch size allowed by the last fallback's age and
		// threshold.
		if (numToUpload > maxBatchSize) {
			numToUpload = maxBatchSize;
		}
		
		WickrStatus createStatus = new WickrStatus(1);
		final WickrKeygenReceipt receipt = activeSessionGenerateEcKeys( numToUpload, fallback, isLotteryMode, RAND_PERCENT, WickrSession.getActiveSession().getLocalAppTime(), createStatus);
		
		if (!createStatus.isError()) {
			for (int i = 0; i < receipt.getGeneratedKeys().length; i++) {
				WickrKeyPair oneKeyPair = receipt.getGeneratedKeys()[i];
				if (oneKeyPair.isFallbackKey()) {
					// Set before save() so the new ceiling is stored with the fallback. The next
					// ceiling is 5 above the previous fallback's threshold.
					oneKeyPair.setThreshold(getNextKeyBatchCeiling());
				}
				receipt.getGeneratedKeys()[i].save();
				// Every key in a receipt gets the same value, so repeating this per key stores the
				// same APID.
				WickrSession.getActiveSession().setLastApid(receipt.getLastApidUsed());
			}

			// The upload is posted to the main looper, so createKeys returns before it runs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadKeys(receipt);
				}
			});
			
			return true;
		}
		
		return false;
	}

    /**
     * HTTP network call that uploads encrypted key strings to server
     * @param receipt the result of the key generation which contains the encrypted keys
     */
	public void uploadKeys(WickrKeygenReceipt receipt) {
		final String uploadString = receipt.getServerJson();
		
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData){
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
            }
        };
        
        // Parameters are set on the session's shared client just before the post that sends them.
        WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", uploadString, "json_id", WickrSession.getActiveSession().getAppID());
        WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_ROTATE_KEY, responseHandler);
	}

    /**
     * Determines number of keys to generate if we're uploading more.
     * @returns the number of keys to creates is clipped by the keybatch ceiling
     */
	private int getKeyBatchSize() {
		WickrKeyPair lastFallback = WickrKeyPair.getCurrentFallbackKeyPair();
		int batchSize;
		if (lastFallback != null) {
			// Each full 30 days since the last fallback counts as one step. Example: 65 days gives
			// floor(2.17) = 2.
			int fallbackAdjustRatio = (int)Math.floor(((float)WickrSession.getActiveSession().getLocalAppTime() - lastFallback.getTimestamp())/FALLBACK_ADJ_TIME);
			// A fallback timestamp later than local time would give a negative ratio, which would
			// enlarge the batch.
			if (fallbackAdjustRatio < 0) {
				fallbackAdjustRatio = 0;
			}
			// Example: threshold 40 and ratio 2 give 40 − 10 = 30. The result never drops below
			// DEFAULT_NUM_KEYS.
			batchSize = lastFallback.getThreshold() - (fallbackAdjustRatio * FALLBACK_NUM_INCREMENT);
			if (batchSize < DEFAULT_NUM_KEYS) {
				batchSize = DEFAULT_NUM_KEYS;
			}
		}
		else {
			batchSize = DEFAULT_NUM_KEYS;
		}
		return batchSize;
	}
	
	private int getNextKeyBatchCeiling() {
		WickrKeyPair lastFallback = WickrKeyPair.getCurrentFallbackKeyPair();
		// Example: a fallback with threshold 20 gives 25. With no fallback the ceiling is 20, and
		// an unset threshold also counts as 20, giving 25.
		return lastFallback!=null ? lastFallback.getThreshold()+FALLBACK_NUM_INCREMENT:DEFAULT_NUM_KEYS;
	}

	private static native WickrKeygenReceipt activeSessionGenerateEMig(int statusOrError,
                                                                      long localEpoch,
                                                                      WickrStatus status);

	private static native WickrKeygenReceipt activeSessionGenerateEcKeys(
	        int numKeys,
	        boolean includeFallback,
	        boolean lotteryMode,
	        int minPercent,
	        long localAppTime,
	        WickrStatus stat);

    private static native WickrAPICode wickrGetKeyUploadResult(byte[] result, WickrStatus stat);

}
