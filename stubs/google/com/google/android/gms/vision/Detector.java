/*
 * Stand-in for Google Play services Vision's Detector: finds items of type T in the pictures a
 * CameraSource hands it and passes them to its processor, on the calling thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private volatile Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in an ARGB picture width x height, keyed by index. */
    protected abstract SparseArray<T> detect(int[] argbPixels, int width, int height);

    void receivePicture(int[] argbPixels, int width, int height) {
        SparseArray<T> items = detect(argbPixels, width, height);
        Processor<T> p = processor;
        if (p != null)
            p.receiveDetections(new Detections<>(items));
    }
}
