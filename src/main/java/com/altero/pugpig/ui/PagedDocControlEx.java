/*
 * Adds nothing to PagedDocControl; it only forwards its constructor arguments.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;

public class PagedDocControlEx extends PagedDocControl {

	public PagedDocControlEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
