/*
 * Checks search, the scrapbook of saved pages and sharing, on the sample feed from a local stub
 * server. A helper refreshes the feed, can download the first document, and stops the server
 * before returning. Screens are followed by replaying the next started intent. Search is tested
 * both through the reader's menu and result list and directly on a hand-written page. The
 * scrapbook is tested through its screen and through a Scrapbook read anew from the same path.
 */
package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** Search, the scrapbook and sharing, on the sample feed read by the app. */
@RunWith(RobolectricTestRunner.class)
public class SearchScrapbookShareTest {

	/**
	 * Returns the shared manager's documents after the server has stopped, so later steps use only
	 * what was already fetched or downloaded.
	 */
	private static List<Document> documents(boolean downloadDoc1) throws Exception {
		ContentServer server = ContentServer.start();
		AppDelegate app = (AppDelegate) Application.delegate();
		Robolectric.buildActivity(SettingsViewController.class).setup();
		new UserDefaults().setObject(server.url("opds.xml"), "endpointURL");
		app.refreshDocuments();
		waitFor(() -> !app.isLoading());
		Document doc1 = DocumentManager.sharedManager().documents().get(0);
		if (downloadDoc1) {
			doc1.download();
			waitFor(() -> doc1.downloadProgress() == 1);
		}
		server.stop();
		return DocumentManager.sharedManager().documents();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 400 rounds of main-looper work with 25 ms sleeps, about ten seconds in all,
		// before the assertion fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(true, condition.getAsBoolean());
	}

	private static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(Application.topActivity()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static DocumentViewController open(Document document) {
		((AppDelegate) Application.delegate()).openDocument(document);
		return next(DocumentViewController.class);
	}

	private static MenuItem item(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	private static void choose(Activity screen, int id) {
		screen.onOptionsItemSelected(item(screen, id));
	}

	private static PagedDocControl pages(Activity screen) {
		return (PagedDocControl) screen.findViewById(R.id.pagedDocControl);
	}

	private static String row(SearchResultsControl list, int position, int line) {
		// Builds the adapter's row view afresh and reads the text at the given child: 0 is the
		// page title and 1 is the snippet.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(line)).getText().toString();
	}

	@Test
	public void searchListsHitsAndMovesThroughThem() throws Exception {
		DocumentViewController reader = open(documents(true).get(0));
		MenuItem searchItem = item(reader, R.id.action_document_search);
		searchItem.expandActionView();
		SearchView field = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Submitting the query runs the search at once and fills the result list.
		field.setQuery("harbour", true);
		SearchResultsControl list = (SearchResultsControl) reader.findViewById(R.id.searchControl);
		PagedDocControl pages = pages(reader);
		// Title and snippet pairs give one hit on the first page and two on Night Lights, the
		// third page.
		String[] rows = { "The Quay", "the harbour at dawn", "Night Lights", "Harbour lamps", "Night Lights", "the harbour wall" };
		assertEquals(3, list.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(rows[2 * i], row(list, i, 0));
			assertTrue(row(list, i, 1).contains(rows[2 * i + 1]));
		}
		// Each step: the item chosen, then the checked row, its page, the hit marked there, next and previous enabled
		int[][] steps = { { 0, 0, 0, 0, 1, 0 }, { R.id.action_document_search_next, 1, 2, 0, 1, 1 },
				{ R.id.action_document_search_next, 2, 2, 1, 0, 1 }, { R.id.action_document_search_previous, 1, 2, 0, 1, 1 } };
		// A 0 in the first column means no menu choice. The first hit is checked on page 0; next
		// moves to hit 0 of page 2, then to hit 1, where next turns off; previous returns to hit
		// 0.
		for (int[] step : steps) {
			if (step[0] != 0) {
				choose(reader, step[0]);
			}
			assertEquals(step[1], list.getCheckedItemPosition());
			assertEquals(step[2], pages.pageNumber());
			// The script sent to the page ends with the term and the hit's index within that page.
			assertTrue(shadowOf((WebView) pages.getChildAt(0)).getLastEvaluatedJavascript().endsWith("(\"harbour\"," + step[3] + ");"));
			assertEquals(step[4] == 1, item(reader, R.id.action_document_search_next).isEnabled());
			assertEquals(step[5] == 1, item(reader, R.id.action_document_search_previous).isEnabled());
		}

		// Clearing the query without submitting drops the current result.
		field.setQuery("", false);
		assertNull(list.currentResult());
		field.setQuery("pic", true); // only in the markup
		// With no hits, the list shows a single message row and both moves are disabled.
		assertEquals("No search results found", row(list, 0, 0));
		assertFalse(item(reader, R.id.action_document_search_next).isEnabled()
				|| item(reader, R.id.action_document_search_previous).isEnabled());
	}

	@Test
	public void searchSkipsMarkupAndDecodesEntities() throws Exception {
		final File page = File.createTempFile("page", ".html");
		// The term appears in the title, a style, a class attribute, a comment, a script, plain
		// text twice, and as a character reference.
		Files.write(page.toPath(), ("<head><title>Cat</title><style>.cat{}</style></head><p class=\"cat\">A cat &amp; a CAT<!-- cat -->"
				+ "<script>cat</script> &#99;at</p>").getBytes("UTF-8"));
		Search search = (Search) new Search().initWithSearchTerm("Cat", new DocumentDataSource() {
			public int numberOfPages() {
				return 1;
			}

			public URL urlForPageNumber(int pageNumber) {
				return URLUtils.fileURLWithPath(page.getPath());
			}
		});
		// Only the three text occurrences count, matched without regard to case: cat, CAT, and
		// &#99;at decoded. Every hit gives the same snippet, with the entity decoded and the
		// comment and script dropped. The title is not counted.
		for (int i = 0; i < 3; i++) {
			assertEquals("A cat & a CAT cat", search.nextSearchResult().snippet());
		}
		// After the third hit, the search is exhausted.
		assertNull(search.nextSearchResult());
	}

	/** Shares the page on screen by each service in turn. */
	private static void share(Activity screen, String title, URL address) {
		// The page address is percent-encoded once and reused in both web links.
		String link = Uri.encode(address.toString());
		// The expected data per item: the email choice carries none, and the other two open the
		// services' web share pages.
		String[] views = { null, "https://www.facebook.com/sharer/sharer.php?u=" + link,
				"https://twitter.com/intent/tweet?text=" + Uri.encode(title) + "&url=" + link };
		for (int i = 0; i < 3; i++) {
			choose(screen, R.id.action_document_share);
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Share via: Email Facebook Twitter", dialog.getTitle() + ": " + String.join(" ", dialog.getItems()));
			dialog.clickOnItem(i);
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(i == 0 ? Intent.ACTION_SEND : Intent.ACTION_VIEW, intent.getAction());
			assertEquals(views[i], intent.getDataString());
			// Email sends the title as the subject and the address as the text. The web choices
			// carry no extras, so both join as null.
			assertEquals(i == 0 ? title + " " + address : "null null",
					intent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void savedPagesAreReadSharedRemovedAndKept() throws Exception {
		List<Document> documents = documents(true);
		Document doc1 = documents.get(0);
		DocumentViewController reader = open(doc1);
		// Saving disables the item and swaps its icon to the saved one, so the same page cannot be
		// saved twice.
		for (int page : new int[] { 0, 2 }) {
			pages(reader).setPageNumber(page);
			choose(reader, R.id.action_document_scrapbook);
			assertFalse(item(reader, R.id.action_document_scrapbook).isEnabled());
			assertEquals(R.drawable.ic_action_scrapbooked,
					shadowOf(item(reader, R.id.action_document_scrapbook).getIcon()).getCreatedFromResId());
		}
		pages(reader).setPageNumber(1);
		// Page 1 is shared but was never saved; its title is Markets.
		share(reader, "Markets", new URL(doc1.sourceURL(), "page1.html"));

		((AppDelegate) Application.delegate()).openScrapbook();
		ScrapbookViewController book = next(ScrapbookViewController.class);
		DocumentExtendedDataSource saved = (DocumentExtendedDataSource) pages(book).dataSource();
		// Only the two saved pages are listed, in the order they were saved, with their titles.
		assertEquals(2, saved.numberOfPages());
		assertEquals(Arrays.asList("The Quay", "Night Lights"), Arrays.asList(saved.titleForPageNumber(0), saved.titleForPageNumber(1)));
		pages(book).setPageNumber(1);
		share(book, "Night Lights", new URL(doc1.sourceURL(), "page2.html"));

		// On the scrapbook screen the same item removes the page shown. A Scrapbook read anew from
		// the same path still finds doc1's page 0 at index 0.
		choose(book, R.id.action_document_scrapbook);
		Scrapbook restarted = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
		assertEquals(0, restarted.indexForPageNumber(0, doc1));

		choose(book, R.id.action_document_scrapbook);
		// With nothing saved, the empty view is shown and scrapbook, share and search are all
		// disabled.
		assertEquals(View.VISIBLE, book.findViewById(R.id.emptyControl).getVisibility());
		for (int id : new int[] { R.id.action_document_scrapbook, R.id.action_document_share, R.id.action_document_search }) {
			assertFalse(item(book, id).isEnabled());
		}

		// Pages are told apart by document and page; a removal moves the later ones up.
		restarted.addPageNumber(0, documents.get(1));
		// The list is now doc1 page 0, the second document's page 0, and doc1 page 1. Page 1 of
		// the second document was never added, so it gives -1.
		restarted.addPageNumber(1, doc1);
		assertEquals(-1, restarted.indexForPageNumber(1, documents.get(1)));
		// Removing index 0 leaves the other two at 0 and 1, and doc1's page 0 now gives -1.
		restarted.removePageAtIndex(0);
		assertEquals(Arrays.asList(-1, 0, 1), Arrays.asList(restarted.indexForPageNumber(0, doc1),
				restarted.indexForPageNumber(0, documents.get(1)), restarted.indexForPageNumber(1, doc1)));
	}

	@Test
	public void freshInstallOpensTheEmptyScrapbookFromTheList() {
		// Even on a fresh install with nothing saved, cancel opens the list, and the list's
		// scrapbook item opens the scrapbook screen.
		SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
		choose(settings, R.id.action_settings_cancel);
		choose(next(DocumentPickerViewController.class), R.id.action_documentpicker_scrapbook);
		ScrapbookViewController book = next(ScrapbookViewController.class);
		assertEquals(View.VISIBLE, book.findViewById(R.id.emptyControl).getVisibility());
		assertFalse(item(book, R.id.action_document_scrapbook).isEnabled());
	}
}
