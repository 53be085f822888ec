package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.PanePartitioning;

public class PagedDocControl extends FrameLayout {

	public PagedDocControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(PagedDocControlDelegate delegate) {
	}

	public void setDataSource(DocumentDataSource dataSource) {
	}

	public DocumentDataSource dataSource() {
		return null;
	}

	public void setPaneManager(PanePartitioning paneManager) {
	}

	public void setImageStore(ImageStore imageStore) {
	}

	public ImageStore imageStore() {
		return null;
	}

	public void setPageNumber(int pageNumber) {
	}

	public void setPageNumber(int pageNumber, boolean animated) {
	}

	public int pageNumber() {
		return 0;
	}

	public int numberOfPages() {
		return 0;
	}

	public void restorePosition(Object position) {
	}

	public void setScrollEnabled(boolean enabled) {
	}

	public void setImageViewingEnabled(boolean enabled) {
	}

	public void setMonitorPageUpdates(boolean monitor) {
	}

	public void setFontSizeScriptString(String script) {
	}

	public void initFontSizeFromUserDefaults() {
	}

	public void saveFontSizeToUserDefaults() {
	}

	public void cycleFontSizeFrom(float min, float max, float step, boolean isAbsolute) {
	}

	public void setNavigator(PagedDocThumbnailControl navigator) {
	}

	public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
	}

	public void addObserver(Object observer, String keyPath, int options, Object context) {
	}

	public void removeObserver(Object observer, String keyPath) {
	}

	public void startSnapshotting() {
	}

	public void stopSnapshotting() {
	}

	public void destroy() {
	}

	/**
	 * Runs the script in the page on screen.
	 */
	public void evaluateJavaScript(String script) {
	}
}
