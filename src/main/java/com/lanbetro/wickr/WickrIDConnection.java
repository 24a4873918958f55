/*
 * Holds one email address or phone number linked to an identity, with a flag saying whether it was
 * confirmed.
 */
package com.lanbetro.wickr;

public class WickrIDConnection {

	private String connectionValue;
	private boolean confirmed;
	private WickrIDConnectionType type;
	
	public WickrIDConnection(int connectionType, String connectionValue,boolean confirmed){
		this.connectionValue = connectionValue;
		// Only code 1 maps to email; any other value, such as 2 or 0, becomes phone.
		if(connectionType == 1){
			this.type = WickrIDConnectionType.WICKR_IDC_EMAIL;
		} else {
			this.type = WickrIDConnectionType.WICKR_IDC_PHONE;
		}
		this.confirmed = confirmed;
	}
	public WickrIDConnectionType getType(){
		return type;
	}
	public String getValue(){
		return connectionValue;
	}
	public boolean isConfirmed(){
		return confirmed;
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		// The type prints as its numeric code, e.g. "Type: 1" for email.
		buf.append(" Connection: "+connectionValue+" Type: "+type.getValue()+" Confirmed: "+confirmed+"");
		
		return buf.toString();
		
	}
}
