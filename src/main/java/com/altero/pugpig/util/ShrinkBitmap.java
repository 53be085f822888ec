package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import java.util.WeakHashMap;

/**
 * The shrink kernel that BitmapUtils.createScaledBitmap uses where SDK_INT <= 19, run in Java: each
 * destination pixel is the average of the xSpan by ySpan box of source pixels that it covers.
 */
public class ShrinkBitmap {

	public Object script;

	private final WeakHashMap<Allocation, Bitmap> bitmaps = new WeakHashMap<Allocation, Bitmap>();
	private int srcWidth, dstWidth, rowCount;
	private float xSpan, ySpan;
	private Allocation srcRows, dstRows, srcImage, dstImage;

	/**
	 * Null without RenderScript, whose allocations the kernel works on.
	 */
	public static ShrinkBitmap create(RenderScript renderScript) {
		if (renderScript == null) {
			return null;
		}
		ShrinkBitmap shrink = new ShrinkBitmap();
		shrink.script = shrink;
		return shrink;
	}

	public Allocation createAllocationFromBitmap(RenderScript renderScript, Bitmap bitmap, boolean input) {
		Allocation allocation = Allocation.createFromBitmap(renderScript, bitmap);
		bitmaps.put(allocation, bitmap);
		return allocation;
	}

	public Allocation createAllocationSizedI32(RenderScript renderScript, int count) {
		return Allocation.createSized(renderScript, Element.I32(renderScript), count);
	}

	public void copyAllocationFrom(Allocation allocation, int[] values) {
		allocation.copyFrom(values);
	}

	public void copyAllocationTo(Allocation allocation, Bitmap bitmap) {
		allocation.copyTo(bitmap);
	}

	/**
	 * The Java kernel runs itself, so there is no script to bind.
	 */
	public void set_script(Object script) {
	}

	/**
	 * The Java kernel always works on 32-bit pixels.
	 */
	public void set_using32bit(int using32bit) {
	}

	public void set_srcWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	public void set_dstWidth(int dstWidth) {
		this.dstWidth = dstWidth;
	}

	public void set_xSpan(float xSpan) {
		this.xSpan = xSpan;
	}

	public void set_ySpan(float ySpan) {
		this.ySpan = ySpan;
	}

	public void set_srcRows(Allocation srcRows) {
		this.srcRows = srcRows;
	}

	public void set_dstRows(Allocation dstRows) {
		this.dstRows = dstRows;
	}

	public void set_rowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void bind_srcImage32(Allocation srcImage) {
		this.srcImage = srcImage;
	}

	public void bind_dstImage32(Allocation dstImage) {
		this.dstImage = dstImage;
	}

	/**
	 * The parameters are read by invoke_filter from the fields set above.
	 */
	public void bind_parameters() {
	}

	/**
	 * Fills the destination image: row i from the source rows starting at pixel offset srcRows[i].
	 */
	public void invoke_filter() {
		Bitmap src = bitmaps.get(srcImage);
		int srcHeight = src.getHeight();
		int[] srcPixels = new int[srcWidth * srcHeight];
		src.getPixels(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] srcOffsets = new int[rowCount], dstOffsets = new int[rowCount];
		srcRows.copyTo(srcOffsets);
		dstRows.copyTo(dstOffsets);
		int[] dstPixels = new int[dstWidth * rowCount];
		int boxWidth = Math.max(1, (int)xSpan), boxHeight = Math.max(1, (int)ySpan);
		for (int i = 0; i < rowCount; i++) {
			int top = srcOffsets[i] / srcWidth, rows = Math.min(boxHeight, srcHeight - top);
			for (int x = 0; x < dstWidth; x++) {
				int left = (int)(x * xSpan), columns = Math.min(boxWidth, srcWidth - left);
				int a = 0, r = 0, g = 0, b = 0;
				for (int y = top; y < top + rows; y++) {
					for (int sx = left; sx < left + columns; sx++) {
						int p = srcPixels[y * srcWidth + sx];
						a += p >>> 24;
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				int n = rows * columns;
				dstPixels[dstOffsets[i] + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		dstImage.copyFrom(Bitmap.createBitmap(dstPixels, dstWidth, rowCount, Bitmap.Config.ARGB_8888));
	}
}
