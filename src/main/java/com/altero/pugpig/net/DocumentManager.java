package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import org.w3c.dom.Node;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of the OPDS feed, kept across restarts: each in its own folder under files/documents, listed
 * in the order of the feed by files/documents/index. Used on the main thread.
 */
public class DocumentManager {

	private static final String BUY = "http://opds-spec.org/acquisition/buy";

	private static DocumentManager sharedManager;

	private final Object application = Application.context();
	private final File folder;
	private final ArrayList<Document> documents = new ArrayList<Document>();
	private final ArrayList<Authorisation> authorisations = new ArrayList<Authorisation>();
	private Document currentlyReadingDocument;

	/**
	 * The manager of the running app: a new start of the app reads its stored documents again.
	 */
	public static synchronized DocumentManager sharedManager() {
		if (sharedManager == null || sharedManager.application != Application.context()) {
			sharedManager = new DocumentManager();
		}
		return sharedManager;
	}

	private DocumentManager() {
		AtomFeedDocumentType.register();
		folder = new File(Application.context().getFilesDir(), "documents");
		byte[] index = DataUtils.dataWithContentsOfFile(new File(folder, "index").getPath());
		if (index != null) {
			for (String name : new String(index).split("\n")) {
				Document document = Document.documentAtPath(new File(folder, name).getPath());
				if (document != null) {
					documents.add(document);
				}
			}
		}
	}

	public List<Document> documents() {
		return new ArrayList<Document>(documents);
	}

	List<Authorisation> authorisations() {
		return authorisations;
	}

	public void addAuthorisation(Authorisation authorisation) {
		authorisations.add(authorisation);
	}

	/**
	 * Restarts the downloads that were running when the app last stopped.
	 */
	public void resumeDownloads() {
		for (Document document : documents) {
			if (document.downloading) {
				document.download();
			}
		}
	}

	/**
	 * Reads the OPDS feed off the main thread and adds its documents, or updates those already known; then runs
	 * the completion on the main thread with the number added (0 when the feed could not be read). With download,
	 * the most recent document is then downloaded.
	 */
	public void addDocumentsFromOPDSFeedURL(final URL url, final boolean download, final RunnableWith<Integer> completion) {
		new Thread(new Runnable() {
			public void run() {
				AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(DataUtils.dataWithContentsOfURL(url));
				feed.setBaseURL(url);
				final ArrayList<Document> feedDocuments = new ArrayList<Document>();
				for (int i = 0; i < feed.numberOfEntries(); i++) {
					Document document = documentFromEntry(feed.entryAtIndex(i));
					if (document != null) {
						feedDocuments.add(document);
					}
				}
				Dispatch.mainQueue().post(new Runnable() {
					public void run() {
						int added = addDocuments(feedDocuments);
						if (download) {
							downloadMostRecentDocument();
						}
						if (completion != null) {
							completion.run(added);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The entry's document: its source is its first acquisition link of a known document type, and it is sold
	 * when that link's rel is the buy one. Null when it has no such link.
	 */
	private Document documentFromEntry(AtomEntry entry) {
		AtomFeed feed = entry.feed();
		Node node = entry.node();
		String identifier = feed.stringFromQuery("atom:id", node);
		Node[] links = feed.nodesFromQuery("atom:link[starts-with(@rel, 'http://opds-spec.org/acquisition')]", node);
		for (int i = 0; identifier != null && links != null && i < links.length; i++) {
			String MIMEType = feed.stringFromQuery("@type", links[i]);
			if (DocumentTypeManager.sharedManager().documentTypeForMIMEType(MIMEType) != null) {
				return new Document(new File(folder, identifier.replaceAll("[^A-Za-z0-9._-]", "_")).getPath(),
						identifier, feed.stringFromQuery("atom:title", node),
						feed.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href", node),
						entry.updatedDate(), feed.urlFromQuery("@href", links[i]), MIMEType,
						BUY.equals(feed.stringFromQuery("@rel", links[i])) ? identifier : null);
			}
		}
		return null;
	}

	private int addDocuments(List<Document> feedDocuments) {
		int added = 0;
		for (Document feedDocument : feedDocuments) {
			Document known = documentWithIdentifier(feedDocument.identifier());
			if (known != null) {
				known.updateFrom(feedDocument);
			} else {
				feedDocument.save();
				documents.add(feedDocument);
				added++;
			}
		}
		if (added > 0) {
			saveIndex();
		}
		return added;
	}

	private Document documentWithIdentifier(String identifier) {
		for (Document document : documents) {
			if (document.identifier().equals(identifier)) {
				return document;
			}
		}
		return null;
	}

	private void saveIndex() {
		StringBuilder index = new StringBuilder();
		for (Document document : documents) {
			index.append(new File(document.configurationPath()).getName()).append('\n');
		}
		DataUtils.writeToFile(index.toString().getBytes(), new File(folder, "index").getPath());
	}

	/**
	 * Downloads the document with the newest updated date.
	 */
	public void downloadMostRecentDocument() {
		Document mostRecent = null;
		for (Document document : documents) {
			if (mostRecent == null || (document.updatedDate() != null
					&& (mostRecent.updatedDate() == null || document.updatedDate().after(mostRecent.updatedDate())))) {
				mostRecent = document;
			}
		}
		if (mostRecent != null) {
			mostRecent.download();
		}
	}

	/**
	 * Removes every document with its files.
	 */
	public void removeAllDocuments() {
		for (Document document : documents) {
			document.remove();
		}
		documents.clear();
		currentlyReadingDocument = null;
		saveIndex();
	}

	/**
	 * Drops each document's stored page images, so that pages are drawn again with new settings.
	 */
	public void clearRenderState() {
		for (Document document : documents) {
			document.imageStore().removeAllImages();
		}
	}

	public Document currentlyReadingDocument() {
		return currentlyReadingDocument;
	}

	public void setCurrentlyReadingDocument(Document document) {
		currentlyReadingDocument = document;
	}
}
