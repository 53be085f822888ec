package com.altero.pugpig.net.documenttype;

import java.util.HashMap;

/**
 * The document types by the MIME type of a document's source.
 */
public class DocumentTypeManager {

	private static DocumentTypeManager sharedManager;

	private final HashMap<String, Class> classes = new HashMap<String, Class>();

	public static synchronized DocumentTypeManager sharedManager() {
		if (sharedManager == null) {
			sharedManager = new DocumentTypeManager();
		}
		return sharedManager;
	}

	public synchronized boolean registerClass(Class documentTypeClass, String mimeType) {
		classes.put(mimeType, documentTypeClass);
		return true;
	}

	/**
	 * A new instance of the type registered for the MIME type (its parameters ignored); null when there is none.
	 */
	public synchronized HTMLManifestDocumentType documentTypeForMIMEType(String mimeType) {
		Class documentTypeClass = mimeType == null ? null : classes.get(mimeType.split(";")[0].trim());
		try {
			return documentTypeClass == null ? null : (HTMLManifestDocumentType) ((HTMLManifestDocumentType) documentTypeClass.newInstance()).init();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
