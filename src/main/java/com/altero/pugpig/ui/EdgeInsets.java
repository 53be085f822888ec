/*
 * Mutable int insets, one for each edge of a rectangle.
 */
package com.altero.pugpig.ui;

public class EdgeInsets {

	public int left;
	public int top;
	public int right;
	public int bottom;
}
