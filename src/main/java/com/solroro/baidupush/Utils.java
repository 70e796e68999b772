/*
 * Keeps a shared log string and saves the push binding state as the bind_flag preference through
 * sPreferences.updateSp.
 */
package com.solroro.baidupush;

import android.content.Context;

import com.solroro.pref.sPreferences;

public class Utils {
	public static String logStringCache = "";

	/** Records whether the device is bound to the push service. */
	public static void setBind(Context context, boolean flag) {
		new sPreferences(context).updateSp("bind_flag", flag);
	}
}
