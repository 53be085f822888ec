package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath queries on a plain (namespace-unaware) XML document. Data that does not parse matches nothing.
 */
public class XMLDOMParser {

	private Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public Object initWithData(byte[] data) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			Helper.Log("Could not parse XML: %s", e);
		}
		return this;
	}

	/**
	 * The text of the first match (an attribute's value when it is one), or null when nothing matches.
	 */
	public String stringFromQuery(String query) {
		Node[] nodes = nodesFromQuery(query);
		return nodes == null ? null : nodes[0].getTextContent();
	}

	/**
	 * The matching nodes, or null when there are none.
	 */
	public Node[] nodesFromQuery(String query) {
		return document == null ? null : nodesFromQuery(xpath, query, document);
	}

	/**
	 * The nodes that the query matches from the context node, or null when there are none.
	 */
	public static Node[] nodesFromQuery(XPath xpath, String query, Node context) {
		try {
			NodeList list = (NodeList) xpath.evaluate(query, context, XPathConstants.NODESET);
			if (list.getLength() == 0) {
				return null;
			}
			Node[] nodes = new Node[list.getLength()];
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = list.item(i);
			}
			return nodes;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(query, e);
		}
	}

	/**
	 * Each match's "name" attribute mapped to its text, as &lt;category name="k"&gt;v&lt;/category&gt; gives k → v.
	 */
	public Dictionary categoriesFromQuery(String query) {
		return dictionaryFromQuery(query, "@name");
	}

	/**
	 * For each match, keyQuery's value evaluated on that node mapped to the node's text.
	 */
	public Dictionary dictionaryFromQuery(String query, String keyQuery) {
		Node[] nodes = nodesFromQuery(query);
		if (nodes == null) {
			return null;
		}
		Dictionary dictionary = new Dictionary();
		try {
			for (Node node : nodes) {
				dictionary.setObject(node.getTextContent(), xpath.evaluate(keyQuery, node));
			}
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(keyQuery, e);
		}
		return dictionary;
	}
}
