/*
 * Converts dp to pixels with the screen density, rounding to the nearest pixel.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;

/**
 * Density-independent pixels to pixels.
 */
public class DensityUtils {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5 px.
        return (int) (dp * density + 0.5f);
    }
}
