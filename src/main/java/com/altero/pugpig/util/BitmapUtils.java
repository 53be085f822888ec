/*
 * Wraps bitmap creation, decoding, scaling and writing so that an OutOfMemoryError becomes a null
 * result plus a low-memory notice to the top activity. createScaledBitmap shrinks images with a
 * ShrinkBitmap RenderScript kernel, which is set up once under renderLock, and otherwise uses
 * Bitmap.createScaledBitmap. preferredConfig sets the pixel format for decodeFile and
 * loadScaledBitmap, and both sampling helpers read the image bounds before decoding the pixels.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BitmapUtils {

	/**
	 * Pixel format asked of the decoders in decodeFile and loadScaledBitmap; RGB_565 takes two
	 * bytes a pixel and keeps no alpha.
	 */
	public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;
	
	private static final Object renderLock = new Object();
	/**
	 * Starts true above SDK 19, so on those versions the RenderScript set-up is skipped,
	 * shrinkScript stays null and every scale goes to Bitmap.createScaledBitmap.
	 */
	private static boolean renderInitialised = Build.VERSION.SDK_INT > 19;
	private static RenderScript renderScript = null;
	private static ShrinkBitmap shrinkScript = null;
	
	public static Bitmap createBitmap (float width, float height, Bitmap.Config config) {
		Bitmap bitmap;
		try {
			// Sizes are truncated to int; an OutOfMemoryError gives null after the low-memory
			// notice.
			bitmap = Bitmap.createBitmap((int)width, (int)height, config);
		} catch (OutOfMemoryError ex) {
			Helper.Log("Exception in Bitmap.createBitmap: %s", ex);
			outOfMemory();
			bitmap = null;
		}
		return bitmap;
	}
	
	public static Bitmap decodeFile (String pathName) {
		Bitmap bitmap;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = preferredConfig;
			bitmap = BitmapFactory.decodeFile(pathName, options);
		} catch (OutOfMemoryError ex) {
			Helper.Log("Exception in BitmapFactory.decodeFile: %s", ex);
			outOfMemory();
			bitmap = null;
		}
		return bitmap;
	}
	
	public static boolean writeToFile (Bitmap image, String pathName, Bitmap.CompressFormat format, int quality) {
		boolean success;
		// A null image or path returns false without touching the file system; otherwise the
		// result is compress's own success flag, or false if the file can't be opened or closed.
		if (image != null && pathName != null) {
			FileOutputStream cacheStream;
			try {
				cacheStream = new FileOutputStream(pathName);
				success = image.compress(format, quality, cacheStream);
				cacheStream.close();
			} catch (FileNotFoundException e) {
				success = false;
			} catch (IOException e) {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}
	
	public static Bitmap createScaledBitmap (Bitmap srcImage, Size dstSize) {
		Bitmap dstImage;
		try {
			synchronized(renderLock) {
				if (!renderInitialised) {
					// The flag is set before any attempt, so set-up runs at most once per process
					// even when it fails.
					renderInitialised = true;
					// Use RenderScript.create(Context) when available, otherwise fall back to the
					// no-argument create() via reflection and clear its message callback
					try {
						RenderScript.class.getDeclaredMethod("create", Context.class);
						renderScript = RenderScript.create(Application.context());
					} catch (Exception e) {
						renderScript = null;
					}
					if (renderScript == null) {
						try {
							Method createMethod = RenderScript.class.getDeclaredMethod("create");
							renderScript = (RenderScript)createMethod.invoke(RenderScript.class);
							Field mMessageCallbackField = RenderScript.class.getField("mMessageCallback");
							mMessageCallbackField.set(renderScript, null);
						} catch (Exception e) {
							renderScript = null;
						}
					}
					try {
						// Any exception here leaves shrinkScript null, which sends every later
						// call to the fallback.
						shrinkScript = ShrinkBitmap.create(renderScript);
					} catch (Exception e) {
						shrinkScript = null;
					}
				}
			}
			int srcw = srcImage.getWidth(), srch = srcImage.getHeight();
			int dstw = (int)dstSize.width, dsth = (int)dstSize.height;
			// The kernel is used only to shrink, when neither source side is smaller than the
			// target; enlarging goes to Bitmap.createScaledBitmap.
			if (shrinkScript != null && srcw >= dstw && srch >= dsth) {
				// The script and its bindings are shared, so one call uses them at a time.
				synchronized(renderLock) {
					dstImage = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
					// Spans are source pixels per destination pixel: 800x600 to 200x200 gives
					// xspan 4 and yspan 3.
					float xspan = (float)srcw / (float)dstw;
					float yspan = (float)srch / (float)dsth;
					Allocation srcImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, srcImage, true);
					Allocation dstImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, dstImage, false);
					int[] srcRows = new int[dsth];
					int[] dstRows = new int[dsth];
					for (int i = 0; i < dsth; i++) {
						// Offset of the first pixel of the source row used for destination row i:
						// with yspan 3, row 2 reads source row 6, offset 6 * srcw; dstRows[i] is
						// row i's offset in the output.
						srcRows[i] = (int)(i * yspan) * srcw;
						dstRows[i] = i * dstw;
					}
					Allocation srcRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
					Allocation dstRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
					shrinkScript.copyAllocationFrom(srcRowsAlloc, srcRows);
					shrinkScript.copyAllocationFrom(dstRowsAlloc, dstRows);
					shrinkScript.set_script(shrinkScript.script);
					shrinkScript.set_using32bit(1);
					shrinkScript.set_srcWidth(srcw);
					shrinkScript.set_dstWidth(dstw);
					shrinkScript.set_xSpan(xspan);
					shrinkScript.set_ySpan(yspan);
					shrinkScript.set_srcRows(srcRowsAlloc);
					shrinkScript.set_dstRows(dstRowsAlloc);
					shrinkScript.set_rowCount(dsth);
					shrinkScript.bind_srcImage32(srcImageAlloc);
					shrinkScript.bind_dstImage32(dstImageAlloc);
					shrinkScript.bind_parameters();
					shrinkScript.invoke_filter();
					shrinkScript.copyAllocationTo(dstImageAlloc, dstImage);
					// Bindings are cleared after the copy so the shared script keeps no reference
					// to this call's allocations.
					shrinkScript.set_script(null);
					shrinkScript.set_srcRows(null);
					shrinkScript.set_dstRows(null);
					shrinkScript.bind_srcImage32(null);
					shrinkScript.bind_dstImage32(null);
				}
			} else {
				// Filtered scaling, also used when the source is smaller than the target in either
				// dimension.
				dstImage = Bitmap.createScaledBitmap(srcImage, dstw, dsth, true);
			}
		} catch (OutOfMemoryError ex) {
			Helper.Log("Exception in Bitmap.createScaledBitmap: %s", ex);
			outOfMemory();
			dstImage = null;
		}
		return dstImage;
	}
	
	public static Bitmap decodeByteArray (byte[] data) {
		// Null data gives null rather than an exception.
		return data == null ? null : decodeByteArray(data, 0, data.length);
	}
	
	private static Bitmap decodeByteArray (byte[] data, int off, int length) {
		Bitmap bitmap = null;
		if (data != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(data, off, length);
			} catch (OutOfMemoryError ex) {
				Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
				outOfMemory();
			}
		}
		return bitmap;
	}
	
	public static Bitmap decodeByteArrayWithSizeLimit (byte[] data, int off, int length, Size maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, not the pixels, to choose a sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, off, length, options); 
		int w = options.outWidth, h = options.outHeight;
		if (h > maxSize.height || w > maxSize.width) {
			// Scales by the shorter side: a 4000x3000 image with a 1000x1000 limit has w > h, so
			// inSampleSize is round(3000 / 1000) = 3.
			options.inSampleSize = w > h ? Math.round((float)h / (float)maxSize.height) : Math.round((float)w / (float)maxSize.width);
		} else {
			options.inSampleSize = 1;
		} 
		options.inJustDecodeBounds = false;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, off, length, options);
		} catch (OutOfMemoryError ex) {
			Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
			outOfMemory();
			bitmap = null;
		}
		return bitmap;
	}

	public static void drawInRect (Bitmap image, Rect rect, Canvas canvas) {
		android.graphics.Rect src = new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight());
		android.graphics.Rect dst = new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y,
				(int)(rect.origin.x + rect.size.width), (int)(rect.origin.y + rect.size.height));
		canvas.drawBitmap(image, src, dst, null);
	}

	private static void outOfMemory () {
		// Nothing is sent when no activity is on top; otherwise onLowMemory is posted through
		// Dispatch.mainQueue() instead of being called on the failing thread.
		final Activity activity = Application.topActivity();
		if (activity != null) {
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run () {
					activity.onLowMemory();
				}
			});
		}
	}

	public static Bitmap loadScaledBitmap (String path, Size size) {
		Bitmap bmp = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = preferredConfig; 
			// A width or height of -1 means no limit, and the file is decoded at full size.
			if(size.width != -1  && size.height != -1 ){
				opts.inJustDecodeBounds = true;
				// Bounds come from a separate decode of path, and the pixels are then read from
				// the open stream's descriptor.
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = calculateInSampleSize(opts, (int)size.width, (int)size.height);
				opts.inPurgeable = true;
				bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opts);
			} else {
				bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opts);
			}
		}catch (Exception|Error e) {
			Helper.Log("Exception in BitmapUtils.loadScaledBitmap: %s", e);
			if (e instanceof OutOfMemoryError) outOfMemory();
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		return bmp;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while both halved sides stay above the request, so the result is a power of
            // two that keeps each side at least the requested size: 4000x3000 to 1000x750 halves
            // to 2000x1500, moves to 2, then stops because 1000 is not above 1000.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
            	inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
