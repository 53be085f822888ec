package com.altero.pugpig.net.documenttype;

public class DocumentTypeManager {

	private static DocumentTypeManager sharedManager;

	public static synchronized DocumentTypeManager sharedManager() {
		if (sharedManager == null) {
			sharedManager = new DocumentTypeManager();
		}
		return sharedManager;
	}

	public boolean registerClass(Class documentTypeClass, String mimeType) {
		return true;
	}
}
