/*
 * Holds one backup entry in public fields: a name, a backup time string and an app ID, which the
 * two-argument constructor leaves null.
 */
package com.lanbetro.gui.listadapters;

public class DeviceBackup {

    public String name;
    public String lBackupTime;
    public String appID;

    public DeviceBackup(String name, String lBackupTime) {
        this.name = name;
        this.lBackupTime = lBackupTime;
    }

    public DeviceBackup(String name, String lBackupTime, String appID) {
        this.name = name;
        this.lBackupTime = lBackupTime;
        this.appID = appID;
    }

}
