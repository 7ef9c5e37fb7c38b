/*
 * Converts dp to whole pixels: 10 dp at density 2.0 gives 20.
 */
package com.zenrirex.util;

import android.content.Context;

public class CommonUtils {

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
