package com.altero.pugpig.util;

import org.w3c.dom.Node;

public class XMLDOMParser {

	public Object initWithData(byte[] data) {
		return this;
	}

	public String stringFromQuery(String xpath) {
		return null;
	}

	public Node[] nodesFromQuery(String xpath) {
		return null;
	}

	public Dictionary categoriesFromQuery(String xpath) {
		return null;
	}

	public Dictionary dictionaryFromQuery(String xpath, String keyQuery) {
		return null;
	}
}
