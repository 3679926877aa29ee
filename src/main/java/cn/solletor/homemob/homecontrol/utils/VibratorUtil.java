/*
 * Looks up the system vibrator through the activity and vibrates once for the given number of
 * milliseconds.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * A short vibration (needs the VIBRATE permission).
 */
public class VibratorUtil {

    public static void Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
