package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * An Atom feed read into a DOM. Queries are XPath, with the prefix atom: for the Atom namespace.
 */
public class AtomFeed {

	private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

	private final XPath xpath = XPathFactory.newInstance().newXPath();
	private org.w3c.dom.Document document;
	private Node[] entries = new Node[0];
	private URL baseURL;

	public AtomFeed() {
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return "atom".equals(prefix) ? ATOM_NAMESPACE : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}
		});
	}

	/**
	 * Reads the feed; data that is null or not XML gives a feed with no entries.
	 */
	public Object initWithData(byte[] data) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			Node[] nodes = nodesFromQuery("/atom:feed/atom:entry", document);
			if (nodes != null) {
				entries = nodes;
			}
		} catch (Exception e) {
			Helper.Log("Could not read the feed: %s", e);
		}
		return this;
	}

	/**
	 * Reads the feed at the URL (a file: URL for a cached one), which becomes its base URL.
	 */
	public Object initWithContentsOfURL(URL url) {
		initWithData(DataUtils.dataWithContentsOfURL(url));
		setBaseURL(url);
		return this;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	public URL baseURL() {
		return baseURL;
	}

	public int numberOfEntries() {
		return entries.length;
	}

	public AtomEntry entryAtIndex(int index) {
		return new AtomEntry(this, entries[index]);
	}

	/**
	 * The nodes matching the query from the context node; null when none match.
	 */
	public Node[] nodesFromQuery(String query, Node context) {
		return XMLDOMParser.nodesFromQuery(xpath, query, context);
	}

	/**
	 * The first match's text, trimmed; null when nothing matches.
	 */
	public String stringFromQuery(String query, Node context) {
		Node[] nodes = nodesFromQuery(query, context);
		return nodes == null ? null : nodes[0].getTextContent().trim();
	}

	/**
	 * The first match as a URL resolved against the base URL; null when nothing matches.
	 */
	public URL urlFromQuery(String query, Node context) {
		String string = stringFromQuery(query, context);
		try {
			return string == null ? null : new URL(baseURL, string);
		} catch (MalformedURLException e) {
			Helper.Log("Bad URL %s", string);
			return null;
		}
	}
}
