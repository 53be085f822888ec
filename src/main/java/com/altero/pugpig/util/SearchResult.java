package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * One hit of a Search: its page, and the text around it.
 */
public class SearchResult {

	private final Search search;
	private final int pageNumber;
	private final int hitOnPage;
	private final String snippet;

	/**
	 * The "not found" placeholder.
	 */
	public SearchResult() {
		this(null, -1, 0, "");
	}

	SearchResult(Search search, int pageNumber, int hitOnPage, String snippet) {
		this.search = search;
		this.pageNumber = pageNumber;
		this.hitOnPage = hitOnPage;
		this.snippet = snippet;
	}

	public int pageNumber() {
		return pageNumber;
	}

	public String snippet() {
		return snippet;
	}

	/**
	 * Shows the hit's page and marks the term there.
	 */
	public void highlightResultInDocument(PagedDocControl pageControl) {
		pageControl.setPageNumber(pageNumber);
		search.highlight(pageControl, hitOnPage);
	}
}
