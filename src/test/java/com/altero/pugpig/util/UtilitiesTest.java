/*
 * Checks the low-level helpers against the temp folder, a generated bitmap and a second thread.
 * The three tests are independent: file and byte conversions, bitmap writing, decoding and
 * scaling, and a lock passed between two threads.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.altero.pugpig.ui.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The utilities that the reader rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void dataUtilsReadAndWriteFilesAndDigest() throws Exception {
		// The a/b folders under the temp folder need not exist beforehand, yet the write is
		// expected to succeed.
		String path = new File(File.createTempFile("data", "").getParentFile(), "a/b/data.bin").getPath();
		assertTrue(DataUtils.writeToFile(new byte[] { 1, 2, 3 }, path));
		assertArrayEquals(new byte[] { 1, 2, 3 }, DataUtils.dataWithContentsOfFile(path));
		assertNull(DataUtils.dataWithContentsOfFile(path + ".missing"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataUtils.MD5DigestString("abc".getBytes("UTF-8")));
		assertEquals(0.75f, DataUtils.floatFromData(DataUtils.dataWithFloat(0.75f)), 0);
		// Two bytes are too few to hold a float, and floatFromData answers 0 rather than throwing.
		assertEquals(0f, DataUtils.floatFromData(new byte[] { 1, 2 }), 0);
		assertArrayEquals(new int[] { 7, -1 }, DataUtils.intArrayFromData(DataUtils.dataWithBytes(new int[] { 7, -1 }, 10)));
	}

	@Test
	public void bitmapUtilsWriteDecodeAndScale() throws Exception {
		Bitmap image = BitmapUtils.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		String path = File.createTempFile("image", ".png").getPath();
		assertTrue(BitmapUtils.writeToFile(image, path, Bitmap.CompressFormat.PNG, 100));
		assertEquals(40, BitmapUtils.decodeFile(path).getWidth());
		// A 10x5 target from the 40x20 file yields width 20, so the sampled load stops short of
		// the target size; createScaledBitmap below reaches it exactly.
		Bitmap sampled = BitmapUtils.loadScaledBitmap(path, new Size(10, 5));
		assertEquals(20, sampled.getWidth());
		// A negative size leaves the image at its full width of 40.
		assertEquals(40, BitmapUtils.loadScaledBitmap(path, new Size(-1, -1)).getWidth());
		Bitmap scaled = BitmapUtils.createScaledBitmap(image, new Size(10, 5));
		assertEquals(10, scaled.getWidth());
		assertEquals(5, scaled.getHeight());
		assertNull(BitmapUtils.decodeByteArray(null));
	}

	@Test
	public void conditionLockWakesItsWaiter() throws Exception {
		final ConditionLock lock = new ConditionLock();
		// A one-element array lets the anonymous thread set a flag the test can read, because
		// captured locals must be effectively final.
		final boolean[] ready = { false };
		// The lock is taken before the thread starts, so the thread can set the flag only after
		// await gives the lock up. The loop rechecks the flag in case await returns before it is
		// set.
		lock.lock();
		new Thread(new Runnable() {
			@Override
			public void run() {
				lock.lock();
				ready[0] = true;
				lock.signalAll();
				lock.unlock();
			}
		}).start();
		while (!ready[0]) {
			lock.await();
		}
		lock.unlock();
		assertTrue(ready[0]);
	}
}
