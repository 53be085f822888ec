package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.PanePartitioning;
import com.altero.pugpig.ui.ImageStore;

public class Scrapbook {

	public Object initWithPath(String path) {
		return this;
	}

	public int indexForPageNumber(int pageNumber, Document document) {
		return -1;
	}

	public void addPageNumber(int pageNumber, Document document) {
	}

	public void removePageAtIndex(int index) {
	}

	public DocumentDataSource dataSource() {
		return null;
	}

	public ImageStore imageStore() {
		return null;
	}

	public PanePartitioning paneManagerWithClass(Class paneManagerClass) {
		return null;
	}
}
