package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class ShrinkBitmap {

	public Object script;

	public static ShrinkBitmap create(RenderScript renderScript) {
		return null;
	}

	public Allocation createAllocationFromBitmap(RenderScript renderScript, Bitmap bitmap, boolean input) {
		return null;
	}

	public Allocation createAllocationSizedI32(RenderScript renderScript, int count) {
		return null;
	}

	public void copyAllocationFrom(Allocation allocation, int[] values) {
	}

	public void copyAllocationTo(Allocation allocation, Bitmap bitmap) {
	}

	public void set_script(Object script) {
	}

	public void set_using32bit(int using32bit) {
	}

	public void set_srcWidth(int srcWidth) {
	}

	public void set_dstWidth(int dstWidth) {
	}

	public void set_xSpan(float xSpan) {
	}

	public void set_ySpan(float ySpan) {
	}

	public void set_srcRows(Allocation srcRows) {
	}

	public void set_dstRows(Allocation dstRows) {
	}

	public void set_rowCount(int rowCount) {
	}

	public void bind_srcImage32(Allocation srcImage) {
	}

	public void bind_dstImage32(Allocation dstImage) {
	}

	public void bind_parameters() {
	}

	public void invoke_filter() {
	}
}
