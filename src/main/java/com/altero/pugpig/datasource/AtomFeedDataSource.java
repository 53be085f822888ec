package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomFeed;

import java.net.URL;

/**
 * The pages of an Atom feed: one per entry, at its alternate link, titled by its title.
 */
public class AtomFeedDataSource implements DocumentExtendedDataSource {

	private AtomFeed feed;

	public Object initWithFeed(AtomFeed feed) {
		this.feed = feed;
		return this;
	}

	public int numberOfPages() {
		return feed.numberOfEntries();
	}

	/**
	 * The entry's alternate link resolved against the feed's base URL: for a cached feed, the page's cached file.
	 */
	public URL urlForPageNumber(int pageNumber) {
		return feed.entryAtIndex(pageNumber).alternateLink();
	}

	public String titleForPageNumber(int pageNumber) {
		return feed.stringFromQuery("atom:title", feed.entryAtIndex(pageNumber).node());
	}
}
