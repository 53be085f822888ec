package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControl;

public class SearchResult {

	public int pageNumber() {
		return 0;
	}

	public String snippet() {
		return null;
	}

	public void highlightResultInDocument(PagedDocControl pageControl) {
	}
}
