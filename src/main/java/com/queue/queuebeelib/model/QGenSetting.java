/*
 * Keeps app-wide settings as one Serializable object: the alert sound choice, last known country
 * and coordinates, two server host:port strings, the device token and the last access time. The
 * constructor gives every field a default, and getters and setters read and replace the values.
 */
package com.queue.queuebeelib.model;

import java.io.Serializable;
import java.util.Date;

public class QGenSetting implements Serializable {
    private boolean alertwithoutsound;
    private boolean enablenotification;
    private String lastknowncountry;
    private double lastknownLocLatitude,lastknownLocLongitude;
    private String lastknown_server_trans;
    private String lastknown_server_allbranches;
    private String devicetoken;
    private Date LastAccess;

    public QGenSetting() {
        alertwithoutsound = false;
        enablenotification = true;
        lastknowncountry = "aq";
        lastknown_server_trans = "trans_my.qservice.example:20100";
        lastknown_server_allbranches = "info_aq.qservice.example:20000";
        // Both coordinates start at -80 until a real location is stored.
        lastknownLocLatitude = -80;
        lastknownLocLongitude = -80;
        devicetoken = "";
        // Holds the construction time until setLastAccess is called.
        LastAccess = new Date();
    }

    /**
     * true means alerts play without sound, matching SetAlertType.
     */
    public boolean GetAlertType() {
        return alertwithoutsound;
    }

    public String GetDeviceToken() {
        return devicetoken;
    }

    public String getLastknowncountry() {return lastknowncountry;}
    public String getLastknown_server_allbranches() {return lastknown_server_allbranches;}
    public String getLastknown_server_trans() {return lastknown_server_trans;}
    public double getLastknownLocLatitude() { return lastknownLocLatitude; }
    public double getLastknownLocLongitude() { return lastknownLocLongitude; }
    /**
     * Returns the stored Date itself, so changing it changes the setting too.
     */
    public Date getLastAccess() { return LastAccess;}

    public void SetAlertType(boolean nType) {
        alertwithoutsound = nType;
    }

    public void SetDeviceToken(String xToken) {
        devicetoken = xToken;
    }

    public void setLastknowncountry(String lastknowncountry) { this.lastknowncountry = lastknowncountry;}
    public void setLastknown_server_trans(String lastknown_server_trans) { this.lastknown_server_trans = lastknown_server_trans; }
    public void setLastknown_server_allbranches(String lastknown_server_allbranches) { this.lastknown_server_allbranches = lastknown_server_allbranches; }
    public void setLastknownLocLatitude(double lastknownLocLatitude) { this.lastknownLocLatitude = lastknownLocLatitude; }
    public void setLastknownLocLongitude(double lastknownLocLongitude) { this.lastknownLocLongitude = lastknownLocLongitude; }
    /**
     * Takes no argument: it stamps the current time, replacing the previous Date.
     */
    public void setLastAccess() { LastAccess = new Date(); }
}
