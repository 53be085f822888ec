package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomFeed;

import java.net.URL;

public class AtomFeedDataSource implements DocumentExtendedDataSource {

	public Object initWithFeed(AtomFeed feed) {
		return this;
	}

	public int numberOfPages() {
		return 0;
	}

	public URL urlForPageNumber(int pageNumber) {
		return null;
	}

	public String titleForPageNumber(int pageNumber) {
		return null;
	}
}
