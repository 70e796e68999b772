/*
 * Plain data holder: three public strings and a SlideView reference.
 */
package com.solroro.wgt;

public class MessageItem {
	public String e_logo;
	public String e_name;
	public String e_isselect;
	public SlideView slideView;
}
