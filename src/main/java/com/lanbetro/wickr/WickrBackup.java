/*
 * Pairs an array of users with a long version, both set only in the constructor and read back
 * through getters.
 */
package com.lanbetro.wickr;

public class WickrBackup
{
    private WickrUser[] users;
    private long version;
    
    public WickrBackup(WickrUser[] users, long version)
    {
        this.users   = users;
        this.version = version;
    }
    
    public WickrUser[] getUsers()
    {
        return this.users;
    }
    
    public long getVersion()
    {
        return this.version;
    }
}
