/*
 * Converts a size in dp to pixels by multiplying it by the display density and rounding to the
 * nearest int.
 */
package com.zenlelix.xdlive;

import android.content.Context;

public class Utils {

    /**
     * Converts a size in dp to pixels at the display's density, rounded.
     */
    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
