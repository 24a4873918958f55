/*
 * Holds one device's app ID, device ID, type, description, suspension flag and last login time,
 * all set by the constructor and read back through getters. Identity rests on appid alone:
 * hashCode and equals both ignore every other field.
 */
package com.lanbetro.wickr;

/**
 * Simple Device Class for keeping track of app and dev ids and descriptions as well as contact time
 * 
 *
 */
public class WickrDevice {
	private String appid;
	private String devid;
	private String type;
    private String descr;
    private boolean isSuspended;
    private long lastLogin;
    private long contactBackupTime;
    
    public WickrDevice(String appid, String devid, String type, String descr, boolean isSuspended, long lastLogin){
    	this.appid = appid;
    	this.devid = devid;
    	this.type = type;
    	this.descr = descr;
    	this.isSuspended = isSuspended;
    	this.lastLogin = lastLogin;
    }
    
    public String getAppID(){
    	return appid;
    }
    
    public String getDevID(){
    	return devid;
    }
    
    public String getType(){
    	return type;
    }
    
    public String getDescription(){
    	return descr;
    }
    
    public boolean isSuspended(){
    	return isSuspended;
    }
    
    public long getLastLoginTime(){
    	return lastLogin;
    }
    
    public long getContactBackupTime(){
    	return contactBackupTime;
    }
    
    /**
     * A null appid hashes to 0, so devices without an appid share one bucket.
     */
    public int hashCode(){
    	return appid == null ? 0 : appid.hashCode();
    }
    
    /**
     * Only appid is compared, matching hashCode, so two records differing in suspension or login
     * time still count as the same device.
     */
    public boolean equals(Object obj){
		WickrDevice device = (WickrDevice) obj;
    	return(appid.equals(device.appid));
	} 
    
    public String toString(){    	
    	return "AppID: " + appid + " devID: " + devid + " type: " + type + " descr: " + descr + " suspended: " + isSuspended + " LastLogin: " + lastLogin +" contactTS: " + contactBackupTime;
    }
}
