/*
 * A plain TextView under another name, adding no behaviour.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.TextView;

public class Label extends TextView {

	public Label(Context context) {
		super(context);
	}
}
