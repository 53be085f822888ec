package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

/**
 * An entry of an AtomFeed: its node, queried through the feed.
 */
public class AtomEntry {

	private final AtomFeed feed;
	private final Node node;

	AtomEntry(AtomFeed feed, Node node) {
		this.feed = feed;
		this.node = node;
	}

	public AtomFeed feed() {
		return feed;
	}

	public Node node() {
		return node;
	}

	/**
	 * The entry's atom:updated (RFC 3339); null when absent or unreadable.
	 */
	public Date updatedDate() {
		String string = feed.stringFromQuery("atom:updated", node);
		try {
			return string == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(string).toGregorianCalendar().getTime();
		} catch (Exception e) {
			return null;
		}
	}

	public URL relatedLinkOfType(String mimeType) {
		return feed.urlFromQuery("atom:link[@rel='related' and @type='" + mimeType + "']/@href", node);
	}

	public URL alternateLink() {
		return feed.urlFromQuery("atom:link[@rel='alternate']/@href", node);
	}
}
