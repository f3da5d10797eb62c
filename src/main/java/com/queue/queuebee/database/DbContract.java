package com.queue.queuebee.database;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Contract for the single "branch" table, shared by DbHelper and DbProvider; every URI and MIME
 * type here points at that one table.
 */
public class DbContract {
    public static final String AUTHORITY    = "com.queue.queuebee";
    public static final String TABLE_NAME   = "branch";
    public static final Uri URI             = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "/" + TABLE_NAME;

    /* columns name / type / description
     *
     * tagid        / String    / id generated from ble manufacture data
     * machineid    / String    / id real machine id
     * address      / String    / branch address
     * name         / String    / branch name
     * department   / String    / department name at particular location or same as branch name
     * loc_lat      / String    / gps location latitude
     * loc_lng      / String    / gps location longitude
     * website      / String    / home page for branch if available
     * lastvisit    / String    / timestamp visit
     * favourite    / String    / mark as favourite (1) or not (0)
     * ticket       / String    / schedule or generated ticket for quick identifcation from my qr
     * xtra         / String    / extra related information, if there, placed as json format
     */

    static final String COLUMN_TAGID        = "tagid";          // row[0] idx[0]
    static final String COLUMN_MACHINEID    = "machineid";      // row[1] idx[1]
    static final String COLUMN_ADDRESS      = "address";        // row[2] idx[2]
    static final String COLUMN_NAME         = "name";           // row[3] idx[3]
    static final String COLUMN_DEPT         = "department";     // row[4] idx[4]
    static final String COLUMN_LAT          = "loc_lat";        // row[5] idx[5]
    static final String COLUMN_LNG          = "loc_lng";        // row[6] idx[6]
    static final String COLUMN_WEB          = "website";        // row[7] idx[7]
    static final String COLUMN_VISIT        = "lastvisit";      // row[8] idx[8]
    static final String COLUMN_FAV          = "favourite";      // row[9] idx[9]
    static final String COLUMN_TICKET       = "ticket";         // row[10] idx[10]
    static final String COLUMN_XTRA         = "xtra";           // row[11] idx[11]

    /**
     * Order must match the IDX_ constants below, so a cursor built with this projection can be
     * read by index; adding or moving a column means updating both lists.
     */
    static final String[] PROJECTION = {
            COLUMN_TAGID, COLUMN_MACHINEID, COLUMN_ADDRESS, COLUMN_NAME, COLUMN_DEPT,
            COLUMN_LAT, COLUMN_LNG, COLUMN_WEB, COLUMN_VISIT, COLUMN_FAV, COLUMN_TICKET, COLUMN_XTRA
    };

    static final int IDX_TAGID      = 0;
    static final int IDX_MACHINEID  = 1;
    static final int IDX_ADDRESS    = 2;
    static final int IDX_NAME       = 3;
    static final int IDX_DEPT       = 4;
    static final int IDX_LAT        = 5;
    static final int IDX_LNG        = 6;
    static final int IDX_WEB        = 7;
    static final int IDX_VISIT      = 8;
    static final int IDX_FAV        = 9;
    static final int IDX_TICKET     = 10;
    static final int IDX_XTRA       = 11;


    static Uri getContentUri(Long rowId) {
        return ContentUris.withAppendedId(URI, rowId);
    }
}
