package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;

public class AtomFeed {

	public Object initWithData(byte[] data) {
		return this;
	}

	public Object initWithContentsOfURL(URL url) {
		return this;
	}

	public void setBaseURL(URL baseURL) {
	}

	public URL baseURL() {
		return null;
	}

	public int numberOfEntries() {
		return 0;
	}

	public AtomEntry entryAtIndex(int index) {
		return null;
	}

	public Node[] nodesFromQuery(String xpath, Node context) {
		return null;
	}

	public URL urlFromQuery(String xpath, Node context) {
		return null;
	}

	public String stringFromQuery(String xpath, Node context) {
		return null;
	}
}
