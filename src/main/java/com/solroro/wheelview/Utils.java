/*
 * Converts dp to pixels by the display density; at density 2.0, 40 dp gives 80 px.
 */
package com.solroro.wheelview;

import android.content.Context;

public class Utils {

	/**
	 * The wheels size their items in dp and hand the result to LayoutParams, so this gives
	 * pixels. A negative size (WRAP_CONTENT) stays negative and the item wraps its text.
	 */
	public static float dpToPixel(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
