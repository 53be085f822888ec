package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void hitsComeOnePerMatchIgnoringCaseAndMarkup() throws Exception {
		final String[] pages = {
			"<html><head><title>Cat</title><style>.cat{}</style></head><body class=\"cat\">\n<p>A cat &amp; a CAT.</p><script>var cat;</script></body></html>",
			"<p>No match <img src=\"cat.png\"><!-- cat --></p>",
			"<p>Le&nbsp;&#99;at</p>" };
		final File folder = Files.createTempDirectory("pages").toFile();
		for (int i = 0; i < pages.length; i++) {
			Files.write(new File(folder, i + ".html").toPath(), pages[i].getBytes("UTF-8"));
		}
		DocumentDataSource dataSource = new DocumentDataSource() {
			public int numberOfPages() {
				return pages.length;
			}

			public URL urlForPageNumber(int pageNumber) {
				return URLUtils.fileURLWithPath(new File(folder, pageNumber + ".html").getPath());
			}
		};
		Search search = (Search) new Search().initWithSearchTerm("Cat", dataSource);
		for (String[] hit : new String[][] { { "0", "A cat & a CAT." }, { "0", "A cat & a CAT." }, { "2", "Le cat" } }) {
			SearchResult result = search.nextSearchResult();
			assertEquals(Integer.parseInt(hit[0]), result.pageNumber());
			assertEquals(hit[1], result.snippet());
		}
		assertNull(search.nextSearchResult());
	}
}
