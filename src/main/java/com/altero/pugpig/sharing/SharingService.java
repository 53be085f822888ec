package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.ui.PagedDocControl;

/**
 * A way to share the page on screen of a page control.
 */
public abstract class SharingService {

	protected final PagedDocControl pageControl;

	protected SharingService(PagedDocControl pageControl) {
		this.pageControl = pageControl;
	}

	/**
	 * The name that the share dialog lists.
	 */
	public abstract String name();

	public abstract void share();

	/**
	 * The current page's title; null when its data source has no titles.
	 */
	protected String pageTitle() {
		DocumentDataSource dataSource = pageControl.dataSource();
		return dataSource instanceof DocumentExtendedDataSource
				? ((DocumentExtendedDataSource) dataSource).titleForPageNumber(pageControl.pageNumber()) : null;
	}

	/**
	 * The current page's address on the content server.
	 */
	protected String pageAddress() {
		return DocumentCache.URLForCacheURL(pageControl.dataSource().urlForPageNumber(pageControl.pageNumber())).toString();
	}

	protected void startActivity(Intent intent) {
		pageControl.getContext().startActivity(intent);
	}
}
