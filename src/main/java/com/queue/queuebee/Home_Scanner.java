/*
 * Activity that scans one barcode or QR code with the camera and returns its text to the caller.
 * onCreate sets up the toolbar and either starts scanning or asks for camera permission.
 * startScanning builds a BarcodeDetector whose processor handles detections, and a CameraSource
 * bound to the SurfaceView. The camera starts when the surface is created and stops when it is
 * destroyed. The first decoded value is returned under QR_SCANNER_RESULT with RESULT_OK and the
 * activity finishes, and codeDetected keeps later frames from repeating this. If permission is
 * granted later, the activity relaunches itself so that onCreate starts scanning.
 */
package com.queue.queuebee;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class Home_Scanner extends AppCompatActivity implements SurfaceHolder.Callback{
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    /**
     * Request code for the camera permission; onRequestPermissionsResult acts only on this code.
     */
    public static final int REQUEST_CAMERA = 1003;
    public static final String QR_SCANNER_RESULT = "qrScannerResult";

    /**
     * Set on the first detection. receiveDetections runs for every processed frame, and this flag
     * stops repeated results and finish calls.
     */
    protected boolean codeDetected = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home__scanner);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            // Without permission startScanning is not called here, so cameraSource stays null. The
            // surface callback is only added inside startScanning, so surfaceCreated is never
            // reached in that case.
            startScanning();
        }

    }

    private void startScanning(){

        // No format filter is set, so any format the detector supports is reported.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    // When a frame holds several codes, only the first is used.
                    String value = barcodes.valueAt(0).displayValue;
                    if (!codeDetected) {
                        Log.d("Qr barcode scanner" , "Barcode detected :" + value);
                        vibrate();
                        codeDetected = true;
                        if (value != null) {
                            Intent intent = new Intent().putExtra(QR_SCANNER_RESULT, value);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            // A null display value ends the scan with RESULT_CANCELED.
                            setResult(Activity.RESULT_CANCELED);
                        }
                        finish();
                    }
                }
            }
        });

        cameraView = findViewById(R.id.surfaceView);
        cameraView.getHolder().addCallback(this);
        // Requests 15 fps and a 640x480 preview with autofocus; the actual preview size may
        // differ.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedFps(15.0f)
                .setRequestedPreviewSize(640, 480)
                .build();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            try {
                // An IOException is only printed; the preview stays blank and nothing is returned
                // until the user leaves.
                cameraSource.start(cameraView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the camera when the surface goes away, for example when the activity is
        // backgrounded; surfaceCreated starts it again.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and its barcode detector; stop alone keeps them held.
        if (cameraSource != null) cameraSource.release();
    }

    private void playBeep() {
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms as feedback on a detection.
        v.vibrate(500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA:
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("test", "permission granted");
                    // Recreating gives a fresh instance, which now passes the permission check in
                    // onCreate and starts scanning, and still returns its result to the caller.
                    recreate();
                } else {
                    // An empty or denied result cancels and closes the scanner.
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

}
