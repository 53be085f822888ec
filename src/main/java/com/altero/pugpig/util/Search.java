package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;

public class Search {

	public Object initWithSearchTerm(String term, DocumentDataSource dataSource) {
		return this;
	}

	public SearchResult nextSearchResult() {
		return null;
	}

	public void clearHighlights() {
	}
}
