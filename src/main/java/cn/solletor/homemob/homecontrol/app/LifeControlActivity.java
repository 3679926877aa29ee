/*
 * Gives the home-control screens a check, made through the system's ActivityManager, of whether
 * the app's process is currently in the foreground.
 */
package cn.solletor.homemob.homecontrol.app;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * Base of the home-control screens: an AppCompatActivity that can tell whether the app is in the
 * foreground.
 */
public class LifeControlActivity extends AppCompatActivity {

    /**
     * True when this app's process is the foreground process.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The system may return null; that is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly as the package counts, so a separate process such as
            // package:remote is ignored.
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
