package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search for a term, ignoring case, through the text of a data source's pages (their files,
 * without markup, scripts and styles). Its results come one at a time, in page order.
 */
public class Search {

	private static final Pattern NON_TEXT = Pattern.compile("(?is)<(head|script|style)\\b.*?</\\1\\s*>|<!--.*?-->|<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|nbsp|#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5});");
	private static final String CLEAR_SCRIPT = "(function(){var m=document.querySelectorAll('mark.search-hit');"
			+ "for(var i=0;i<m.length;i++){var p=m[i].parentNode;while(m[i].firstChild)p.insertBefore(m[i].firstChild,m[i]);"
			+ "p.removeChild(m[i]);p.normalize();}})();";
	// Wraps each match of t (lower case) in the page's text in a mark, and scrolls to the n-th.
	private static final String MARK_SCRIPT = "(function(t,n){var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),"
			+ "a=[],x,k=0;while(x=w.nextNode())if(!/^(SCRIPT|STYLE)$/.test(x.parentNode.nodeName))a.push(x);"
			+ "a.forEach(function(x){var i;while((i=x.nodeValue.toLowerCase().indexOf(t))>=0){var h=x.splitText(i);x=h.splitText(t.length);"
			+ "var m=document.createElement('mark');m.className='search-hit';h.parentNode.replaceChild(m,h);m.appendChild(h);"
			+ "if(k++==n)m.scrollIntoView();}});})(%s,%d);";
	private static final int SNIPPET_CONTEXT = 40;

	private String term;
	private Pattern pattern;
	private DocumentDataSource dataSource;
	private int pageNumber = -1;
	private String text;
	private Matcher matcher;
	private int hitOnPage;
	private PagedDocControl highlightedControl;

	public Object initWithSearchTerm(String term, DocumentDataSource dataSource) {
		this.term = term;
		this.dataSource = dataSource;
		pattern = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return this;
	}

	public SearchResult nextSearchResult() {
		while (matcher == null || !matcher.find()) {
			if (pageNumber + 1 >= dataSource.numberOfPages()) {
				return null;
			}
			pageNumber++;
			text = textOfPage(DataUtils.dataWithContentsOfURL(dataSource.urlForPageNumber(pageNumber)));
			matcher = pattern.matcher(text);
			hitOnPage = 0;
		}
		int from = Math.max(0, matcher.start() - SNIPPET_CONTEXT);
		int to = Math.min(text.length(), matcher.end() + SNIPPET_CONTEXT);
		// Whole words only at the cut ends
		int space = text.indexOf(' ', from);
		if (from > 0 && space != -1 && space < matcher.start()) {
			from = space + 1;
		}
		space = text.lastIndexOf(' ', to);
		if (to < text.length() && space > matcher.end()) {
			to = space;
		}
		String snippet = (from > 0 ? "\u2026" : "") + text.substring(from, to) + (to < text.length() ? "\u2026" : "");
		return new SearchResult(this, pageNumber, hitOnPage++, snippet);
	}

	/**
	 * Removes the marks of this search's last highlighted result.
	 */
	public void clearHighlights() {
		if (highlightedControl != null) {
			highlightedControl.evaluateJavaScript(CLEAR_SCRIPT);
			highlightedControl = null;
		}
	}

	void highlight(PagedDocControl pageControl, int hitOnPage) {
		highlightedControl = pageControl;
		pageControl.evaluateJavaScript(CLEAR_SCRIPT + String.format(MARK_SCRIPT, JSONObject.quote(term.toLowerCase()), hitOnPage));
	}

	/**
	 * The page's text: tags, the head, scripts, styles and comments left out, entities decoded,
	 * white space collapsed. No data gives no text.
	 */
	static String textOfPage(byte[] data) {
		if (data == null) {
			return "";
		}
		Matcher m = ENTITY.matcher(NON_TEXT.matcher(new String(data, StandardCharsets.UTF_8)).replaceAll(" "));
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String c;
			if (entity.charAt(0) == '#') {
				boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
				c = new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
			} else {
				c = entity.equals("amp") ? "&" : entity.equals("lt") ? "<" : entity.equals("gt") ? ">"
						: entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : " ";
			}
			m.appendReplacement(text, Matcher.quoteReplacement(c));
		}
		m.appendTail(text);
		return text.toString().replaceAll("\\s+", " ").trim();
	}
}
