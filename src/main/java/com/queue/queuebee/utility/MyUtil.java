/*
 * Distance helpers for map coordinates: a haversine great-circle distance in kilometres, a
 * platform distance in metres, and a range check built on the kilometre version.
 */
package com.queue.queuebee.utility;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class MyUtil {
    public static boolean isInRange(LatLng p1, LatLng p2, float thresholdInKm) {
        // Compares in kilometres using distance() rather than distance2(), which returns metres; a
        // threshold of 0.5 means 500 m.
        return distance(p1, p2) < thresholdInKm;
    }

    public static float distance2(LatLng p1, LatLng p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }

    public static double distance(LatLng p1, LatLng p2) {
        // This is pi/180.
        double d = 0.017453292519943295;       //degree to radian
        double D = 12742.0;                    //diameter of earth in km

        // Haversine in the form D·asin(sqrt(a)), with a = (1−cos Δlat)/2 + cos lat1·cos
        // lat2·(1−cos Δlng)/2; D is twice the earth radius, so the result is in km.
        final double distance = D * Math.asin(
                Math.sqrt(
                    0.5 - Math.cos((p2.latitude - p1.latitude) * d) / 2.0 +
                    Math.cos(p1.latitude * d) * Math.cos(p2.latitude * d) *
                    (1.0 - Math.cos((p2.longitude - p1.longitude) * d)) / 2.0
                )
        );

        return distance;
    }

    public void test() {
        LatLng a = new LatLng(2.97991,101.569266);
        LatLng b = new LatLng(2.979765,101.571362);

        // Both calls should log the same value, since the formula is symmetric in its two points.
        Log.d("test", "" + distance(a,b));
        Log.d("test", "" + distance(b,a));
    }
}
