/*
 * Holds one service branch, filled from messages of "&key=value" pairs read through Utility. The
 * encoded constructor sets id, name, keyword, address and distance settings; update adds location,
 * client, industry, website and image link only when the message carries the same id; updateStatus
 * refreshes waiting count, estimated wait, likes, status and the distance from a given point.
 * updateStatus needs branchLocation, which only update and readObject create. Java serialization
 * stores the plain fields and readObject rebuilds the location.
 */
package com.queue.queuebeelib.model;

import android.location.Location;
import android.util.Log;

import com.queue.queuebeelib.Utility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class QBranch implements Serializable {

    private static final String CLASS_NAME = "QBranch";

    /**
     * 0 means unset, and update refuses to run while it is 0.
     */
    protected int machineId;
    protected String tagId,country;
    protected int clientId, industry,nTotalWait,nEstWaitTimeinSec,nLiked;
    protected String keyword,name,address,website,icon;
    protected Float fRating;
    protected double loc_lat,loc_lng;
    protected String node_ip,node_port,node_PortHttp,node_PortHttps,node_key,xtra,xtra2,xtra3;
    protected int nMaxKM, nWaitVsKM, nStatus;
    protected boolean bILiked, bFavorite;
    // Location is not serializable: a read branch makes it again from loc_lat and loc_lng.
    protected transient Location branchLocation;
    protected float  fDistance;
    protected String BranchMainDeptName;

    public QBranch() {
        bILiked = false;
        bFavorite = false;
        nEstWaitTimeinSec = 0;
        nLiked = 0;
        nTotalWait = 0;

        machineId = 0;
        tagId = "";
        country = "my";
        clientId = 0;
        industry = 0;
        keyword = "";
        name = "";
        address = "";
        website = "";
        icon = "";
        loc_lat = 0.0;
        loc_lng = 0.0;
        node_ip = "";
        node_port = "";
        node_PortHttp = "";
        node_PortHttps = "";
        node_key = "";
        xtra = "";
        xtra2 = "";
        xtra3 = "";
        nMaxKM = 20;
        fDistance = 0f;
        nStatus = 0;
        BranchMainDeptName = "";
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A 0,0 pair counts as no location, so branchLocation stays null and updateStatus takes
        // its fallback distance.
        if (loc_lat != 0 || loc_lng != 0) {
            branchLocation = new Location("android.location");
            branchLocation.setLatitude(loc_lat);
            branchLocation.setLongitude(loc_lng);
        }
    }

    /**
     * Reads "i", "n", "k", "a", "x" and "v"; a missing or bad id leaves machineId 0, which later
     * makes update return false. Name, keyword and address go through webDataToUnicode, so values
     * without its prefix become "".
     */
    public QBranch(String szEncodedMachine,String szCountry) {
        this();
        String szTemp;
        //-- decode the info
        szTemp = Utility.queryString(szEncodedMachine, "i");
        try {
            machineId = Integer.parseInt(szTemp);
        } catch (Exception er) {
            machineId = 0;
        }

        name = Utility.queryEncryptedString(szEncodedMachine, "n");
        keyword = Utility.queryEncryptedString(szEncodedMachine, "k");
        address = Utility.queryEncryptedString(szEncodedMachine, "a");

        // The 20 set by this() is replaced: a missing or non-numeric "x" gives 0, not the default.
        szTemp = Utility.queryString(szEncodedMachine, "x");
        try {
            nMaxKM = Integer.parseInt(szTemp);
        } catch (Exception ex) {
            Log.d(CLASS_NAME,"nMaxKM = " + szTemp);
            nMaxKM = 0;
        }
        szTemp = Utility.queryString(szEncodedMachine, "v");
        try {
            nWaitVsKM = Integer.parseInt(szTemp);
        }
        catch (Exception ex) {
            Log.d(CLASS_NAME,"nWaitVsKM = " + szTemp);
            nWaitVsKM = 0;
        }

        // An empty country keeps the "my" set by this().
        if (szCountry.isEmpty() == false)
            country = szCountry;
    }

    /**
     * Returns false and changes nothing when this branch has no id or the message's "i" differs; a
     * missing "i" reads as -99. Otherwise it fills the remaining fields and returns true.
     */
    public boolean update(String szEncodedMachine,String szCountry) {
        String szTemp;

        if (machineId == 0)
            return false;

        if (machineId != Utility.queryInt(szEncodedMachine,"i"))
            return false;

        szTemp = Utility.queryString(szEncodedMachine, "d");
        try {
            loc_lat = Double.parseDouble(szTemp);
        } catch (Exception ex) {
            Log.d(CLASS_NAME,"loc_lat = " + szTemp);
            loc_lat = 0;
        }
        szTemp = Utility.queryString(szEncodedMachine, "g");
        try {
            loc_lng = Double.parseDouble(szTemp);
        } catch (Exception ex) {
            Log.d(CLASS_NAME,"loc_lng = " + szTemp);
            loc_lng = 0;
        }

        // Unlike readObject, this always builds the location, even for 0,0 from unparsable
        // coordinates.
        branchLocation = new Location("android.location");
        branchLocation.setLatitude(loc_lat);
        branchLocation.setLongitude(loc_lng);

        szTemp = Utility.queryString(szEncodedMachine, "c"); //clientid of branch
        // Not guarded: a missing or non-numeric "c" or "r" throws NumberFormatException out of
        // update after the location has already changed.
        clientId = Integer.parseInt(szTemp);

        szTemp = Utility.queryString(szEncodedMachine, "r");
        industry = Integer.parseInt(szTemp);

        website = Utility.queryEncryptedString(szEncodedMachine, "u");

        if (szCountry.isEmpty() == false)
            country = szCountry;

        // Client ids above 1 get a per-client category image link; others get a per-branch image
        // link by machine id, both on a host named after country.
        if (clientId > 1) {
            icon = "http://info-" + country + ".qservice.example:20000/categoryimages/cli_" + String.valueOf(clientId) + ".png";
        } else {
            icon = "http://info-" + country + ".qservice.example:20000/branchimages/img_" + String.valueOf(machineId) + ".png";
        }

        return true;
    }

    /**
     * Always returns true. Missing or bad "w" and "l" give 0 and "t" gives 120 seconds; an absent
     * "s" keeps the previous status, while a non-numeric one gives 0.
     */
    public boolean updateStatus(String szEncodedMachine,Location nearestLocation) {
        String szTemp;
        szTemp = Utility.queryString(szEncodedMachine, "w");
        try {
            nTotalWait = Integer.parseInt(szTemp);
        } catch (Exception er) {
            nTotalWait = 0;
        }

        szTemp = Utility.queryString(szEncodedMachine, "t");
        try {
            nEstWaitTimeinSec = Integer.parseInt(szTemp);
        } catch (Exception er) {
            nEstWaitTimeinSec = 120;
        }

        szTemp = Utility.queryString(szEncodedMachine, "l");
        try {
            nLiked = Integer.parseInt(szTemp);
        } catch (Exception er) {
            nLiked = 0;
        }

        szTemp = Utility.queryString(szEncodedMachine, "s");
        try {
            if (szTemp.length() > 0)
                nStatus = Integer.parseInt(szTemp);
        } catch (Exception er) {
            nStatus = 0;
        }


        try {
            // distanceTo gives metres; if it throws, for example when nearestLocation is null, the
            // distance becomes 10000000.
            fDistance = nearestLocation.distanceTo(branchLocation);
        }
        catch (Exception ex) {
            fDistance = 10000000f;
        }

        return true;
    }


    public boolean isMachineIdSet() {
        if (this.machineId != 0)
            return true;
        return false;
    }

    /**
     * A null and an empty tag id both count as unset.
     */
    public boolean isTagIdSet() {
        if (this.tagId != null && this.tagId.isEmpty() == false)
            return true;
        return false;
    }

    /**
     * Logs the identity, link and node fields at debug level.
     */
    public void PrintInfo() {
        Log.d(CLASS_NAME,"------ Machine info ------- ");
        Log.d(CLASS_NAME,"machineId - " + Integer.toString(machineId));
        Log.d(CLASS_NAME,"tagId - " + tagId);
        Log.d(CLASS_NAME,"country - " + country);
        Log.d(CLASS_NAME,"clientId - " + Integer.toString(clientId));
        Log.d(CLASS_NAME,"industry - " + Integer.toString(industry));
        Log.d(CLASS_NAME,"name - " + name);
        Log.d(CLASS_NAME,"address - " + address);
        Log.d(CLASS_NAME,"icon - " + icon);
        Log.d(CLASS_NAME,"node_ip - " + node_ip);
        Log.d(CLASS_NAME,"node_PortHttp - " + node_PortHttp);
        Log.d(CLASS_NAME,"node_PortHttps - " + node_PortHttps);
    }

    public int getMachineId() {
        return machineId;
    }
    public String getMachineIdinString() {return  Integer.toString(machineId); }
    public String getTagId() {
        return tagId;
    }
    public int getClientId() {
        return clientId;
    }
    public String getKeyword() {
        return keyword;
    }
    public String getName() {
        return name;
    }
    public String getAddress() {
        return address;
    }
    public int getIndustry() {
        return industry;
    }
    public String getWebsite() {
        return website;
    }
    public int getTotalWait() { return nTotalWait;}
    public int getTotalLiked() {return nLiked;}
    /**
     * The constructors set icon to "", so this fallback only runs after setIcon(null); it builds
     * the same link update would.
     */
    public String getIcon() {
        if (icon == null) {
            if (clientId > 1) {
                icon = "http://info-" + country + ".qservice.example:20000/categoryimages/cli_" + String.valueOf(clientId) + ".png";
            } else {
                icon = "http://info-" + country + ".qservice.example:20000/branchimages/img_" + String.valueOf(machineId) + ".png";
            }
        }
        return icon;
    }
    public Location getLocation() {return branchLocation;}
    public float GetDistance() {return fDistance;}
    /**
     * Joins host and port, so node_ip "h" with port "8080" gives "h:8080".
     */
    public String getNode_http() { return node_ip + ":" + node_PortHttp;}
    public String getNode_https() { return node_ip + ":" + node_PortHttps;}
    public String getNode_ip() { return node_ip;}
    public String getNode_PortHttp() { return node_PortHttp;}
    public String getNode_PortHttps() { return node_PortHttps; }
    public String getNode_key() {
        return node_key;
    }
    public String getXtra() {
        return xtra;
    }
    public String getXtra2() {
        return xtra2;
    }
    public String getXtra3() {
        return xtra3;
    }
    public boolean getIsILiked() {
        return bILiked;
    }
    public boolean getIsFavorite() {
        return bFavorite;
    }
    public int getMaxKM() { return nMaxKM;}
    public int getWaitVsKM() {return nWaitVsKM;}
    public int getnStatus() {return nStatus;}

    public void setBranchMainDeptName(String xBrnchMainDeptNm) {
        BranchMainDeptName = xBrnchMainDeptNm;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Ignores null and only fills an empty name, so the first non-empty name set or decoded wins.
     */
    public void setName(String name) {
        if (name == null)
            return;

        if (this.name.isEmpty())
            this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setFavorite(boolean bFavorite) { this.bFavorite = bFavorite;}

    // expects "ip,port,httpPort,key"; the https port is httpPort + 1
    public void setNode(String xStorNId) {
        String[] xData;

        xData = xStorNId.split(",");
        // Fewer than four parts is logged and leaves every node field unchanged.
        if (xData.length < 4) {
            Log.d(CLASS_NAME,"setNode failed - " + xStorNId);
            return;
        }

        node_ip = xData[0];
        node_port = xData[1];
        // Example: "h,5000,8080,k" sets the http port "8080" and https "8081". A non-numeric third
        // part throws NumberFormatException after node_ip and node_port are set; parsing also
        // turns "08080" into "8080".
        node_PortHttp = String.valueOf(Integer.parseInt(xData[2]));
        node_PortHttps = String.valueOf(Integer.parseInt(xData[2]) + 1);
        node_key = xData[3];
    }

    public String getBranchMainDeptName() {
        return BranchMainDeptName;
    }

    public void setNode_ip(String node_ip) {
        this.node_ip = node_ip;
    }

    public void setNode_port(String node_port) {
        this.node_port = node_port;
    }

    public void setNode_httpPort(String node_PortHttp) { this.node_PortHttp = node_PortHttp;
        // Keeps the https port one above; a non-numeric value throws after node_PortHttp has been
        // assigned.
        this.node_PortHttps = String.valueOf(Integer.parseInt(node_PortHttp) + 1);
    }

    public void setNode_key(String node_key) {
        this.node_key = node_key;
    }

    public void setXtra(String xtra) {
        this.xtra = xtra;
    }

    public void setXtra2(String xtra2) {
        this.xtra2 = xtra2;
    }

    public void setXtra3(String xtra3) {
        this.xtra3 = xtra3;
    }

    public void setILiked(boolean bLiked) { this.bILiked = bLiked; }
    public void setTotalLiked(int nLiked) { this.nLiked = nLiked; }
    public void setnStatus(int nstat) { this.nStatus = nstat;}
}
