/*
 * A ListView that, after normal measuring, sets each current child's layout height to an equal
 * share of the height from the measure spec.
 */
package com.solroro.wgt;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class AverageListView extends ListView {

	public AverageListView(Context context) {
		super(context);
	}

	/**
	 * Gives every child the same share of the measured height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int childCount=getChildCount();
		if (childCount!=0) {
			System.out.println(childCount);
			// Integer division drops the remainder: 1000 pixels over 3 children gives 333 each,
			// leaving 1 pixel unused.
			int averageH=heightSize/childCount;
			for (int i = 0; i < childCount; i++) {
				View v = getChildAt(i);  
				AbsListView.LayoutParams lp=(AbsListView.LayoutParams) v.getLayoutParams();
				lp.height=averageH;
			}
		}
	}

}
