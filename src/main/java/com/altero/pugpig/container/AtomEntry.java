package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.Date;

public class AtomEntry {

	public AtomFeed feed() {
		return null;
	}

	public Node node() {
		return null;
	}

	public Date updatedDate() {
		return null;
	}

	public URL relatedLinkOfType(String mimeType) {
		return null;
	}

	public URL alternateLink() {
		return null;
	}
}
