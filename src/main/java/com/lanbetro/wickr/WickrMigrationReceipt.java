/*
 * Value holder built once through the constructor; each getter returns exactly the reference that
 * was passed in, including the byte arrays.
 */
package com.lanbetro.wickr;

public class WickrMigrationReceipt {
	private String jsonToUpload;
	private byte[] skeyStorage;
	private byte[] uskeyStorage;
	private WickrKeyPair startingECKeyStorage;
	
	public WickrMigrationReceipt(String jsonToUpload, byte[] sKeyStorage, byte[] uskeyStorage, WickrKeyPair startingECKeyStorage){
		this.jsonToUpload= jsonToUpload;
		this.skeyStorage= sKeyStorage;
		this.uskeyStorage= uskeyStorage;
		this.startingECKeyStorage= startingECKeyStorage;
	}
	
	public String getJsonToUpload(){
		return this.jsonToUpload;
	}
	
	public byte[] getSkeyStorage(){
		return this.skeyStorage;
	}
	
	public byte[] getUskeyStorage(){
		return this.uskeyStorage;
	}
	
	public WickrKeyPair getStartingECKeyStorage(){
		return this.startingECKeyStorage;
	}
}
