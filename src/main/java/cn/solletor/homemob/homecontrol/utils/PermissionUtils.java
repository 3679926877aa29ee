/*
 * The flow has two steps. requestMultiPermissions checks each needed permission and either reports
 * success at once or asks the system for the missing ones under code 100. The activity later
 * passes the result to requestPermissionsResult, which reports success only if every answer was a
 * grant. A denial produces no callback at all, so callers get no signal on refusal.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the app needs (media storage and microphone), asked for together.
 */
public class PermissionUtils {

    /** Request code of the combined request, reported to PermissionGrant when all are granted. */
    private static final int CODE_MULTI_PERMISSION = 100;

    /** Told when the permissions are granted. */
    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    private static String[] neededPermissions() {
        // API 33 replaced the broad storage permissions with per-media-type ones, so the set
        // depends on the SDK level the app runs on.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.RECORD_AUDIO
            };
        }
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
    }

    /**
     * Asks for the permissions not yet granted; if all are granted already, tells {@code grant} at once
     * with code 100. The answer comes to the activity's onRequestPermissionsResult, which hands it to
     * {@link #requestPermissionsResult}.
     */
    public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
        List<String> denied = new ArrayList<String>();
        for (String permission : neededPermissions()) {
            // Only the missing permissions are requested. For example, with storage already
            // granted but the microphone not, the system dialog asks for RECORD_AUDIO alone.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            grant.onPermissionGranted(CODE_MULTI_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]),
                    CODE_MULTI_PERMISSION);
        }
    }

    /** Tells {@code grant} (code 100) when every permission of the combined request was granted. */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        // Results of the activity's other permission requests are ignored here.
        if (requestCode != CODE_MULTI_PERMISSION) {
            return;
        }
        // An empty result array, which the system delivers when the request is interrupted, counts
        // as not granted.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        // A partial grant or any denial leaves grant uncalled.
        if (allGranted) {
            grant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }
    }
}
