/*
 * Reads the stored user name, login id and password from the app's private shared preferences at
 * construction; missing keys become "".
 */
package com.queue.queuebeelib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ExUserInfo {

    public String xUserName;
    public String xLoginID;
    public String xPassword;

    public ExUserInfo(Context ctx) {
        SharedPreferences prfs;

        try {
            prfs = ctx.getSharedPreferences("QueueBee", Context.MODE_PRIVATE);
            xUserName = prfs.getString("username", "");
            xLoginID = prfs.getString("loginid", "");
            xLoginID = xLoginID.trim();
            xPassword = prfs.getString("password", "");
            Log.d("ExUserInfo","xUserName = " + xUserName);
            Log.d("ExUserInfo","xLoginID = " + xLoginID);
        }
        catch (Exception ex) {
            // If reading fails, as with a null context, fields read so far stay set and the rest
            // remain null.
            Log.d("ExUserInfo",ex.toString());
        }

    }

}
