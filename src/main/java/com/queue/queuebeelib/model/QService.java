/*
 * Describes one queue service, either filled through setters or parsed from a single server record
 * whose fields are split on the 0x1D separator; the parsing constructor also derives an estimated
 * wait with a lower bound.
 */
package com.queue.queuebeelib.model;

import android.util.Log;

import com.queue.queuebeelib.Utility;

import java.io.Serializable;

public class QService implements Serializable
{

    private static final String CLASS_NAME = "QService";

    private int    deptid    = 0;
    private int    id        = 0;
    /**
     * Stays -1 unless a record with at least six fields is parsed.
     */
    private int    estwaittm = -1;
    private String name      = "";
    private String waiting   = "0";
    private String currentCalling = "-";

    public QService()
    {
    }

    // fields are separated by the 0x1D group separator character
    public QService(String source)
    {
        try
        {
            String[] paramlist = source.split(String.valueOf(Character.toChars(0x1D)));
            // A record with fewer than five fields keeps every default; fields 0 and 1 are never
            // read.
            if (paramlist.length < 5)
            {
                return;
            }

            id = Integer.parseInt(paramlist[2]);
            name = Utility.webDataToUnicode(paramlist[3]);
            waiting = paramlist[4];

            // The waiting count is parsed even without an estimate, so a non-numeric count throws
            // here after id and name are set; the catch logs the source and keeps them.
            int nWait = Integer.parseInt(waiting);
            if (paramlist.length > 5)
            {
                int nEstTm = Integer.parseInt(paramlist[5]);
                // A non-positive estimate falls back to 3 or 4 from the waiting count's parity (7
                // waiting gives 4); otherwise the value is divided by 60, plus one, floored at 3:
                // 150 gives 3, 600 gives 11.
                if (nEstTm <= 0)
                {
                    estwaittm = (nWait % 2) + 3;
                }
                else
                {
                    estwaittm = (nEstTm / 60) + 1;
                    if (estwaittm < 3)
                    {
                        estwaittm = 3;
                    }
                }
            }

            if(paramlist.length > 7) {
                currentCalling = paramlist[7];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(CLASS_NAME, "source = " + source);
        }
    }

    public void setId(int id)   {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setWaiting(String waiting)
    {
        this.waiting = waiting;
    }
    public String getWaiting() { return this.waiting; }
    public String getCurrentCalling(){return this.currentCalling;}
    /**
     * Throws NumberFormatException when waiting is not a number.
     */
    public int getWaitingInInt() { return Integer.parseInt(this.waiting); }
    public String getName() { return name; }
    public int getId() { return id; }
    public void setDeptId(int deptid) { this.deptid = deptid; }
    public int getDeptID() { return deptid; }

    public int getEstwaittm() { return estwaittm; }

}
