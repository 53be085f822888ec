package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DocumentManager {

	private static DocumentManager sharedManager;

	public static synchronized DocumentManager sharedManager() {
		if (sharedManager == null) {
			sharedManager = new DocumentManager();
		}
		return sharedManager;
	}

	public List<Document> documents() {
		return new ArrayList<Document>();
	}

	public void addAuthorisation(Authorisation authorisation) {
	}

	public void resumeDownloads() {
	}

	public void addDocumentsFromOPDSFeedURL(URL url, boolean download, RunnableWith<Integer> completion) {
	}

	public void downloadMostRecentDocument() {
	}

	public void removeAllDocuments() {
	}

	public void clearRenderState() {
	}

	public Document currentlyReadingDocument() {
		return null;
	}

	public void setCurrentlyReadingDocument(Document document) {
	}
}
