/*
 * Pair of methods for setting an empty view, one public and one marked internal.
 */
package com.solroro.pulltorefresh.internal;

import android.view.View;

/**
 * 
 * internal interface for
 *         methods
 */
public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);
}
