package com.lanbetro.wickr;

/**
 * Receipt created when generating keys
 */
public class WickrKeygenReceipt {
	/** Array of generated WickrKeyPair objects */
	private WickrKeyPair[] generatedKeys;
	
	/** Encoded string of keys to be sent to server */
	private String serverJson;
	
	/** The last APID used during key generation */
	private long lastApidUsed;
	
	/**
	 * Whether the batch contains a fallback key, as reported by the generator.
	 */
	private boolean includesFallback;
	
	/** Creates a new receipt with the given arguments.
	 * 
	 * @param keys			The generated keypairs.
	 * @param iServerJson	The string for the server.
	 * @param lastAPID		The last APID used.
	 * @param hasFallback	Whether the batch includes a fallback key.
	 */

	public WickrKeygenReceipt(WickrKeyPair[] keys, String iServerJson, long lastAPID, boolean hasFallback) {
		generatedKeys = keys;
		serverJson = iServerJson;
		lastApidUsed = lastAPID;
		includesFallback = hasFallback;
	}
	
	/** @return	The keypairs ready to be persisted to database. */

	public WickrKeyPair[] getGeneratedKeys() {
		return generatedKeys;
	}
	
	/** @return	The encrypted json to send to the server. */
	
	public String getServerJson(){
		return serverJson;
	}

	/**
	 * Stored into the session after the keys are saved.
	 */
	public long getLastApidUsed() {
		return lastApidUsed;
	}

	public boolean hasFallback() {
		return includesFallback;
	}
	


}
