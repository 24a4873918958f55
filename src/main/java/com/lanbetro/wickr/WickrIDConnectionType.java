/*
 * Numeric codes for connection kinds, matching the ints the connection constructor reads.
 */
package com.lanbetro.wickr;

public enum WickrIDConnectionType{
	WICKR_IDC_EMAIL(1),WICKR_IDC_PHONE(2);
	private int value;
	WickrIDConnectionType(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
}
