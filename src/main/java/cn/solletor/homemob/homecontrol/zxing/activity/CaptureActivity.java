/*
 * The camera follows the activity lifecycle: onResume opens it, asking for CAMERA first if needed,
 * and onPause releases it. The preview surface and the camera can become ready in either order, so
 * openCamera and surfaceCreated each attach the preview once the other side is ready. Frames
 * arrive through one-shot callbacks, and each decode asks for the next frame, so only one frame is
 * in work at a time. Once the scanned flag is set, no frame is decoded and the camera is never
 * opened again.
 */
package cn.solletor.homemob.homecontrol.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.control.MainActivity;
import cn.solletor.homemob.homecontrol.utils.StringTools;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * QR scanner for binding a box: shows the back camera, decodes preview frames one at a time until
 * a QR code holding a card number is found (the last run of digits in its text), stores that card
 * in {@link GlobalDef#curStbInfo} and returns to MainActivity with "bind"="scanBind".
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    /**
     * Request code of the CAMERA permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceHolder surfaceHolder;
    /**
     * Whether the holder has a live surface; setPreviewDisplay needs one.
     */
    private boolean surfaceReady = false;
    private TextView hintView;
    private Camera camera;
    /**
     * Preview frame size, read when the camera opens and needed to read each frame's bytes.
     */
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Set once a card is found. It blocks further decoding and stops a later onResume from
     * reopening the camera.
     */
    private boolean scanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        hintView = (TextView) findViewById(R.id.tv_capture_hint);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_capture_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, since the permission can be revoked while the activity is in
        // the background.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause so the camera is free while this screen is not in front;
        // onResume opens it again.
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty result (an interrupted request) or a denial closes the scanner with a message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(getApplicationContext(), R.string.capture_camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            // The preview was started without a surface; it may be given one once.
            attachPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared. If the camera is still open, the next surfaceCreated attaches
        // the preview again.
        surfaceReady = false;
    }

    private void openCamera() {
        // Prevents a second open, for example onResume followed by the permission result, and any
        // reopen after a successful scan.
        if (camera != null || scanned) {
            return;
        }
        try {
            // Camera.open() returns the first back-facing camera, or null if there is none. It
            // throws when the camera cannot be opened, which is handled the same way as null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera open failed", e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(getApplicationContext(), R.string.capture_camera_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when supported; otherwise the default focus mode is kept.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read from the parameters after any setParameters, so the size matches the frames that
        // will be delivered.
        previewSize = parameters.getPreviewSize();
        // Back cameras are mounted turned 90 degrees from the natural (portrait) orientation.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Display rotation constants run 0 to 3 for 0 to 270 degrees. So natural portrait gives
        // 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180.
        camera.setDisplayOrientation((90 - rotation * 90 + 360) % 360);
        // Without a ready surface the preview starts with none, and surfaceCreated attaches one
        // later.
        if (surfaceReady) {
            attachPreview();
        }
        camera.startPreview();
        // A single frame is delivered; onPreviewFrame arms the callback again after each frame
        // that yields no card.
        camera.setOneShotPreviewCallback(this);
    }

    private void attachPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "preview display failed", e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Clears any pending one-shot callback, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one NV21 preview frame. A QR code with a card number ends the scan; otherwise the
     * next frame is asked for.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned) {
            return;
        }
        // The decoder reads only the first width*height bytes of the NV21 buffer, the luminance
        // plane.
        String text = decode(data, previewSize.width, previewSize.height);
        if (text != null) {
            String card = StringTools.buildICCard(text);
            // A QR code with no digits shows a hint, and scanning goes on.
            if (!card.equals("")) {
                onCardScanned(card);
                return;
            }
            hintView.setText(R.string.capture_no_card);
        }
        // Armed again both when no code is found and when the code has no card. After a card, the
        // method returns before this line, so no frame is requested.
        camera.setOneShotPreviewCallback(this);
    }

    /** The text of a QR code in the frame's luminance (Y) plane, or null if none is found. */
    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame, from offset 0,0 at full width and height, without
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every attempt, so the reader carries no state into the next frame.
            reader.reset();
        }
    }

    private void onCardScanned(String card) {
        // Set before the camera is closed, so no later callback decodes and a later onResume will
        // not reopen the camera.
        scanned = true;
        closeCamera();
        // Requires GlobalDef.curStbInfo to be non-null when a card is found. Only the card is
        // stored here; the rest is left to MainActivity.
        GlobalDef.curStbInfo.setStbICCard(card);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("bind", "scanBind");
        startActivity(intent);
        finish();
    }
}
