/*
 * Stand-in for Google Play services Vision's CameraSource: there is no camera, so the host shows
 * it pictures with showPicture; every started CameraSource hands each picture to its detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraSource {
    private static final List<CameraSource> running = new CopyOnWriteArrayList<>();

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (!running.contains(this))
            running.add(this);
        return this;
    }

    public void stop() {
        running.remove(this);
    }

    /** Stops the camera and lets go of it and of its detector: no picture reaches them after. */
    public void release() {
        stop();
    }

    /**
     * For the host: the camera sees a picture of ARGB pixels, row by row. Returns how many started
     * cameras it was handed to.
     */
    public static int showPicture(int[] argbPixels, int width, int height) {
        int count = 0;
        for (CameraSource source : running) {
            source.detector.receivePicture(argbPixels, width, height);
            count++;
        }
        return count;
    }

    public static final class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
