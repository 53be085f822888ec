package com.altero.pugpig.ui;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;

import java.io.File;
import java.util.HashMap;

/**
 * The snapshots of a document's pages, kept as files in a folder, with the bitmaps last read from
 * them cached in memory.
 */
public class ImageStore {

	private static final String PREFIX = "snapshot-";

	private final File folder;
	private final HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();

	public ImageStore(String path) {
		folder = new File(path);
	}

	private File fileForPageNumber(int pageNumber) {
		return new File(folder, PREFIX + pageNumber + ".jpg");
	}

	/**
	 * Stores the page's snapshot in place of any earlier one.
	 */
	public void setImage(Bitmap image, int pageNumber) {
		folder.mkdirs();
		BitmapUtils.writeToFile(image, fileForPageNumber(pageNumber).getPath(), Bitmap.CompressFormat.JPEG, 80);
		cache.remove(pageNumber);
	}

	/**
	 * The page's snapshot at about that size, or null when the page has not been drawn.
	 */
	public Bitmap imageForPageNumber(int pageNumber, Size size) {
		File file = fileForPageNumber(pageNumber);
		if (!file.exists()) {
			cache.remove(pageNumber);
			return null;
		}
		Bitmap image = cache.get(pageNumber);
		if (image == null) {
			image = BitmapUtils.loadScaledBitmap(file.getPath(), size);
			if (image != null) {
				cache.put(pageNumber, image);
			}
		}
		return image;
	}

	public void releaseMemory() {
		cache.clear();
	}

	/**
	 * Drops the stored snapshots (DocumentManager.clearRenderState).
	 */
	public void removeAllImages() {
		cache.clear();
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(PREFIX)) {
				files[i].delete();
			}
		}
	}
}
