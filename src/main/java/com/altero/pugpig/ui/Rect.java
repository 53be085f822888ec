/*
 * A mutable rectangle made of a float origin point and a size.
 */
package com.altero.pugpig.ui;

import android.graphics.PointF;

public class Rect {

	public PointF origin;
	public Size size;

	public Rect(float x, float y, float width, float height) {
		origin = new PointF(x, y);
		size = new Size(width, height);
	}
}
