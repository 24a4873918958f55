package com.lanbetro.wickr;

/**
 * Custom exception carrying an error status from the native Wickr library
 */
public class WickrLibraryException extends Exception {

	/**
	 * Constructor
	 * 
	 * @param errStatus				Status error from libwickr
	 */
	
	WickrLibraryException(WickrStatus errStatus) {
		// The constructor is package-private, so only code in this package can create this
		// exception.
		this.errStatus = errStatus;
	}
	
	/**
	 * @return The status error from libwickr.
	 */
	
	public WickrStatus getErrStatus() {
		return errStatus;
	}

	/**
	 * Returned by getErrStatus to callers that catch the exception.
	 */
	private WickrStatus errStatus;
	
	/** @ignore */

	private static final long serialVersionUID = 3246639923371012779L;

}
