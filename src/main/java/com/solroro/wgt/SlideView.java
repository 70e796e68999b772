/*
 * A bare LinearLayout; with only the Context constructor it cannot be inflated from layout XML.
 */
package com.solroro.wgt;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The row view a MessageItem keeps (nothing builds one).
 */
public class SlideView extends LinearLayout {

	public SlideView(Context context) {
		super(context);
	}
}
