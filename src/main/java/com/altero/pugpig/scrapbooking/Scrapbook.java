package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.PanePartitioning;
import com.altero.pugpig.ui.ImageStore;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Saved pages of any documents, in the order they were added: a JSON list of
 * [document identifier, page number] pairs in a folder of the app's files.
 */
public class Scrapbook {

	private String folder;
	private JSONArray pages;
	private DocumentDataSource dataSource;

	public Object initWithPath(String path) {
		folder = StringUtils.stringByAppendingPathComponent(Application.context().getFilesDir().getPath(), path);
		pages = new JSONArray();
		byte[] data = DataUtils.dataWithContentsOfFile(pagesFile());
		if (data != null) {
			try {
				pages = new JSONArray(new String(data, StandardCharsets.UTF_8));
			} catch (JSONException e) {
			}
		}
		return this;
	}

	/**
	 * The index of the document's page in the scrapbook, -1 when it is not there.
	 */
	public int indexForPageNumber(int pageNumber, Document document) {
		for (int i = 0; i < pages.length(); i++) {
			JSONArray page = pages.optJSONArray(i);
			if (page.optInt(1) == pageNumber && page.optString(0).equals(document.identifier())) {
				return i;
			}
		}
		return -1;
	}

	public void addPageNumber(int pageNumber, Document document) {
		pages.put(new JSONArray().put(document.identifier()).put(pageNumber));
		save();
	}

	public void removePageAtIndex(int index) {
		pages.remove(index);
		save();
	}

	/**
	 * The saved pages as they are now; a change makes a new data source.
	 */
	public DocumentDataSource dataSource() {
		if (dataSource == null) {
			dataSource = new ScrapbookDataSource(pages);
		}
		return dataSource;
	}

	public ImageStore imageStore() {
		return new ImageStore(StringUtils.stringByAppendingPathComponent(folder, "images"));
	}

	public PanePartitioning paneManagerWithClass(Class paneManagerClass) {
		try {
			return (PanePartitioning) paneManagerClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String pagesFile() {
		return StringUtils.stringByAppendingPathComponent(folder, "pages.json");
	}

	private void save() {
		dataSource = null;
		DataUtils.writeToFile(pages.toString().getBytes(StandardCharsets.UTF_8), pagesFile());
	}

	/**
	 * The pages saved when it was made, each read through its document's data source. A page of a
	 * document that is gone, or not readable, has no address and no title.
	 */
	private static class ScrapbookDataSource implements DocumentExtendedDataSource {

		private final String[] documents;
		private final int[] pageNumbers;

		ScrapbookDataSource(JSONArray pages) {
			documents = new String[pages.length()];
			pageNumbers = new int[pages.length()];
			for (int i = 0; i < documents.length; i++) {
				documents[i] = pages.optJSONArray(i).optString(0);
				pageNumbers[i] = pages.optJSONArray(i).optInt(1);
			}
		}

		public int numberOfPages() {
			return documents.length;
		}

		public URL urlForPageNumber(int pageNumber) {
			DocumentDataSource source = documentDataSource(pageNumber);
			return source == null ? null : source.urlForPageNumber(pageNumbers[pageNumber]);
		}

		public String titleForPageNumber(int pageNumber) {
			DocumentDataSource source = documentDataSource(pageNumber);
			return source == null ? null : ((DocumentExtendedDataSource) source).titleForPageNumber(pageNumbers[pageNumber]);
		}

		private DocumentDataSource documentDataSource(int pageNumber) {
			for (Document document : DocumentManager.sharedManager().documents()) {
				if (document.identifier().equals(documents[pageNumber])) {
					return document.dataSource();
				}
			}
			return null;
		}
	}
}
