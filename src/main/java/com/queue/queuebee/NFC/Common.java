/*
 * Holds one process-wide NFC adapter and the id of the last tag an NFC intent delivered, both in
 * static fields that every caller shares. An activity sets the adapter first. The enable and
 * disable calls then route tag intents back to that same activity. treatAsNewTag pulls the id out
 * of such an intent, and getUID returns that id until ResetTagID clears it.
 */
package com.queue.queuebee.NFC;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;
import android.widget.Toast;

import com.queue.queuebee.R;

/**
 * Keeps the device's NFC adapter and the id of the last tag the system delivered, and turns the
 * foreground dispatch on and off for an activity.
 */
public class Common {

    private static final String CLASS_NAME = "Common";

    /**
     * Both fields are static, so all activities share one adapter and one remembered id. A null
     * adapter makes both dispatch methods do nothing.
     */
    private static NfcAdapter mNfcAdapter = null;
    private static byte[] mUID = null;

    public static void setNfcAdapter(NfcAdapter nfcAdapter) {
        mNfcAdapter = nfcAdapter;
    }

    /**
     * Keeps the id of a tag the intent carries. Returns 0 for a new tag, -1 when the intent holds none.
     */
    public static int treatAsNewTag(Intent intent, Context context) {
        if (intent == null) return -1;
        String action = intent.getAction();
        // Only the three tag-discovered actions qualify. Any other intent, such as a normal
        // launch, returns -1 and leaves the kept id unchanged.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) return -1;

        byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (uid == null) {
            Toast.makeText(context, R.string.info_no_tag_found, Toast.LENGTH_SHORT).show();
            return -1;
        }
        // The new id replaces any earlier one without comparing them, so a repeated tap on the
        // same tag also returns 0.
        mUID = uid;
        Log.d(CLASS_NAME, "new tag " + byte2HexString(uid));
        Toast.makeText(context, R.string.info_new_tag_found, Toast.LENGTH_SHORT).show();
        return 0;
    }

    public static void enableNfcForegroundDispatch(Activity activity) {
        // Skipped when no adapter was set or NFC is switched off, so callers need no check of
        // their own.
        if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) return;
        // Targets the activity's own class with SINGLE_TOP, so a tag seen while it is in front is
        // delivered to the running instance instead of starting a new one.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to this intent. Null filters and tech
        // lists make the foreground activity receive every tag.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        mNfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void disableNfcForegroundDispatch(Activity activity) {
        if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) return;
        mNfcAdapter.disableForegroundDispatch(activity);
    }

    public static byte[] getUID() {
        return mUID;
    }

    public static void ResetTagID() {
        mUID = null;
    }

    public static String byte2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            // Masking with 0xff maps a signed byte to 0..255, so byte -1 prints "FF" and byte 10
            // prints "0A". Null or empty input gives "".
            for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
