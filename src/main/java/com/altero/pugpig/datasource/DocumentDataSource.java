package com.altero.pugpig.datasource;

import java.net.URL;

public interface DocumentDataSource {

	int numberOfPages();

	/**
	 * The page's file, as the page control and Search load it.
	 */
	URL urlForPageNumber(int pageNumber);
}
