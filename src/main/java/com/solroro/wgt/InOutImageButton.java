/*
 * A plain ImageButton; only its type marks which children ComposerButtonAnimation.startAnimations
 * animates, and it adds no behaviour.
 */
package com.solroro.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button of the composer menu: ComposerButtonAnimation animates the InOutImageButton children
 * of the menu's wrapper in and out.
 */
public class InOutImageButton extends ImageButton {

	public InOutImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
