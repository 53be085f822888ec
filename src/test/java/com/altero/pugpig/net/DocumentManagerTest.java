/*
 * Robolectric tests of the document manager against a local content server. Before each test the
 * feed is fetched from the server, then tests check the listed documents, downloaded and cached
 * files, download progress, a sold document's notice, and resumption after a restart. restart
 * clears the manager's static instance by reflection and relaunches the delegate on the stored
 * state; waitFor runs the main looper until a condition holds.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigreader.AppDelegate;
import com.altero.pugpigreader.SettingsViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {

	private ContentServer server;
	private AppDelegate app;

	@Before
	public void startApp() throws Exception {
		// The server must be up before relaunching, since the feed is fetched from it right after.
		server = ContentServer.start();
		restart();
		Robolectric.buildActivity(SettingsViewController.class).setup();
		// The endpoint is stored first so that refreshDocuments reads this server's feed.
		new UserDefaults().setObject(server.url("opds.xml"), "endpointURL");
		app.refreshDocuments();
		// Loading finishes asynchronously; waiting makes the document list complete before any
		// test reads it.
		waitFor(() -> !app.isLoading());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A new process: the app starts again on the stored state. */
	private void restart() throws Exception {
		Field field = DocumentManager.class.getDeclaredField("sharedManager");
		field.setAccessible(true);
		// With the static instance cleared, the next sharedManager() call builds a new manager
		// from stored state, as a new process would.
		field.set(null, null);
		app = (AppDelegate) Application.delegate();
		app.didFinishLaunching();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about 5 s, each running the tasks posted to the main thread.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle runs tasks posted as the condition turned true; the assertion fails the test
		// if time ran out.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	private static Document document(int index) {
		return DocumentManager.sharedManager().documents().get(index);
	}

	/**
	 * The file where the document's cache keeps the server resource at that path.
	 */
	private File cached(Document document, String path) throws Exception {
		return new File(document.cache().filePathForURL(new URL(server.url(path))));
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Document document : DocumentManager.sharedManager().documents()) {
			titles.add(document.title());
		}
		return titles;
	}

	@Test
	public void feedAddsEachDocumentOnceAndKeepsThemAcrossRestarts() throws Exception {
		List<String> expected = Arrays.asList("Harbour Weekly", "Zip Edition", "Premium Edition");
		assertEquals(expected, titles());
		// A one-element array lets the lambda write the count; null means the callback has not run
		// yet.
		Integer[] added = { null };
		DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL(server.url("opds.xml")), false, n -> added[0] = n);
		waitFor(() -> added[0] != null);
		// The same feed was already added during setup, so a second add finds 0 new documents.
		assertEquals(0, (int) added[0]);
		restart();
		assertEquals(expected, titles());
		assertEquals(server.url("doc1/feed.xml"), document(0).sourceURL().toString());
	}

	@Test
	public void downloadsPagesManifestFilesAndZipsButNotUnchangedPages() throws Exception {
		Document doc1 = document(0);
		doc1.download();
		waitFor(() -> doc1.downloadProgress() == 1);
		for (String path : new String[] { "doc1/page0.html", "doc1/page1.html", "doc1/page2.html", "doc1/style.css" }) {
			assertTrue(path, cached(doc1, path).length() > 0);
		}
		DocumentExtendedDataSource pages = (DocumentExtendedDataSource) doc1.dataSource();
		assertEquals(3, pages.numberOfPages());
		assertEquals("Night Lights", pages.titleForPageNumber(2));
		assertEquals(cached(doc1, "doc1/page2.html").toURI().toURL(), pages.urlForPageNumber(2));
		assertEquals(server.url("doc1/page2.html"), DocumentCache.URLForCacheURL(pages.urlForPageNumber(2)).toString());

		// The enclosures' shares of the progress add up to the whole
		Document doc2 = document(1);
		doc2.download();
		waitFor(() -> doc2.downloadProgress() == 1);
		assertTrue(cached(doc2, "doc2/page1.html").length() > 0);
		assertEquals(doc2.dataSource().urlForPageNumber(0), cached(doc2, "doc2/page0.html").toURI().toURL());
		byte[] shares = DataUtils.dataWithContentsOfFile(doc2.configurationPath() + "/KGDownloadProgress");
		assertEquals(1f, DataUtils.floatFromData(shares), 0.001f);

		// Entries that have not changed since they were cached are not fetched again
		DataUtils.writeToFile("kept".getBytes(), cached(doc1, "doc1/page1.html").getPath());
		// Dating the file at the document's update time makes the entry look unchanged, so the
		// next download must leave "kept" in place.
		cached(doc1, "doc1/page1.html").setLastModified(doc1.updatedDate().getTime());
		doc1.download();
		waitFor(() -> doc1.downloadProgress() == 1);
		assertEquals("kept", new String(doc1.cache().dataForURL(new URL(server.url("doc1/page1.html")))));
	}

	@Test
	public void zipKnownOnlyByItsTypeCountsItsShareAfterARestart() throws Exception {
		Document doc2 = document(1);
		// A stored progress of 0.25 plus the zip's share of 0.5 must give 0.75.
		DataUtils.writeToFile(DataUtils.dataWithFloat(0.25f), doc2.configurationPath() + "/KGDownloadProgress");
		URL url = new URL(server.url("doc2/edition"));
		Dictionary share = new Dictionary();
		share.setFloat(0.5f, "fractionalSize");
		new AtomFeedDocumentType().documentDidFinishDownloadingAssetURL(doc2, url, new URLResponse(url, 200, "application/zip"), share);
		assertEquals(0.75f, doc2.downloadProgress(), 0.001f);
	}

	@Test
	public void soldDocumentShowsTheNoticeAndDownloadsNothing() throws Exception {
		Document doc3 = document(2);
		doc3.download();
		// There is no condition to wait on, so a fixed pause and one idle let the notice appear.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(doc3.configurationPath(), "cache").exists());
		assertNull(doc3.dataSource());
	}

	@Test
	public void cutOffDownloadResumesAfterRestartAndFailedOneIsMarked() throws Exception {
		document(0).download();
		// Restarting right after the download starts cuts it off; it must still reach 1
		// afterwards.
		restart();
		waitFor(() -> document(0).downloadProgress() == 1);

		// With the server gone, the next download can only fail.
		server.stop();
		document(1).download();
		waitFor(() -> document(1).previousDownloadFailed());
		assertTrue(document(1).downloadProgress() < 1);
	}
}
