/*
 * Declares onGlobalLayout and getViewSize callbacks for implementing classes to receive.
 */
package com.solroro.wgt;

public interface SizeCallBack {
	public void onGlobalLayout();
	public void getViewSize(int left, int top, int right, int[] sizes);
}
