package com.altero.pugpig.ui;

public class EdgeInsets {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
