/*
 * Exercises the reader screen on a document downloaded from the local stub server: paging by
 * swipe, the thumbnail navigator, the contents list, font size, the image viewer and pane layouts.
 * It also unit-checks page clamping, font size wrapping and pane counting. The WebView is
 * simulated: helpers replay the page-finished callback, read the last loaded URL and last
 * evaluated script, and feed synthetic touch events to the paged control. Screens are followed by
 * taking the next intent started by the top activity and building that activity from it.
 */
package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewTest {

	/** The app as a user leaves it after downloading doc1 from the list. */
	private static Document downloadDoc1() throws Exception {
		// The server is stopped in finally, so a failed wait does not leave it running.
		ContentServer server = ContentServer.start();
		try {
			AppDelegate app = (AppDelegate) Application.delegate();
			Robolectric.buildActivity(SettingsViewController.class).setup();
			new UserDefaults().setObject(server.url("opds.xml"), "endpointURL");
			app.refreshDocuments();
			// Each round runs posted main-looper work and then sleeps 25 ms. With 400 rounds, this
			// allows about ten seconds for the feed and again for the download.
			for (int i = 0; i < 400 && app.isLoading(); i++) {
				idle();
			}
			Document doc1 = DocumentManager.sharedManager().documents().get(0);
			doc1.download();
			for (int i = 0; i < 400 && doc1.downloadProgress() < 1; i++) {
				idle();
			}
			// A delta of 0 demands a progress of exactly 1, meaning the download is complete.
			assertEquals(1, doc1.downloadProgress(), 0);
			return doc1;
		} finally {
			server.stop();
		}
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(25);
	}

	/**
	 * Each call consumes the intent the top activity last started, checks that it targets the
	 * expected screen, and builds that screen through setup.
	 */
	private static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(Application.topActivity()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the reader; the page loads. */
	private static DocumentViewController open(Document doc) {
		((AppDelegate) Application.delegate()).openDocument(doc);
		DocumentViewController reader = next(DocumentViewController.class);
		loaded(reader);
		return reader;
	}

	private static WebView webView(Activity reader) {
		return (WebView) ((ViewGroup) reader.findViewById(R.id.pagedDocControl)).getChildAt(0);
	}

	private static String shown(Activity reader) {
		String url = shadowOf(webView(reader)).getLastLoadedUrl();
		// Keeps only the part after the last slash, so a URL ending in doc1/page0.html gives
		// page0.html.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** What the WebView does when a page has loaded; a snapshot follows. */
	private static void loaded(Activity reader) {
		WebView webView = webView(reader);
		// The shadow WebView does not finish loading by itself. The client's onPageFinished is
		// therefore called with the last loaded URL, and then a second of main-looper time lets
		// the snapshot run.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String script(Activity reader) {
		return shadowOf(webView(reader)).getLastEvaluatedJavascript();
	}

	/** Each point is x, y, milliseconds; a negative x puts the finger down again. */
	private static void touch(Activity reader, float... points) {
		View view = reader.findViewById(R.id.pagedDocControl);
		for (int i = 0; i < points.length; i += 3) {
			// A point becomes an up when it is the final point or when the next point has a
			// negative x, which starts a new press.
			boolean last = i + 3 == points.length || points[i + 3] < 0;
			// The first point and every negative-x point become downs, and abs restores the real
			// x. For example, 100,100,0 100,100,50 -100,100,150 100,100,200 gives down, up, down,
			// up: two taps 150 ms apart.
			int action = i == 0 || points[i] < 0 ? MotionEvent.ACTION_DOWN : last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, (long) points[i + 2], action, Math.abs(points[i]), points[i + 1], 0));
		}
	}

	private static void swipeLeft(Activity reader) {
		// Moves from x 250 to 50 over 40 ms as a down, a move and an up.
		touch(reader, 250, 200, 0, 150, 200, 20, 50, 200, 40);
	}

	private static MenuItem item(Activity reader, int id) {
		return ((Toolbar) reader.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	private static void choose(Activity reader, int id) {
		reader.onOptionsItemSelected(item(reader, id));
	}

	private static Drawable image(ImageViewController viewer) {
		return ((ImageView) viewer.view().getChildAt(0)).getDrawable();
	}

	@Test
	public void readTheDownloadedDocument() throws Exception {
		Document doc1 = downloadDoc1();
		DocumentViewController reader = open(doc1);
		assertEquals("page0.html", shown(reader));

		// The scrapbook icon follows the page
		choose(reader, R.id.action_document_scrapbook);
		assertFalse(item(reader, R.id.action_document_scrapbook).isEnabled());
		swipeLeft(reader);
		assertEquals("page1.html", shown(reader));
		assertTrue(item(reader, R.id.action_document_scrapbook).isEnabled());

		// A double tap shows the navigator (built when shown): page 0 drawn, page 2 not yet
		touch(reader, 100, 100, 0, 100, 100, 50, -100, 100, 150, 100, 100, 200);
		ViewGroup navigator = (ViewGroup) reader.findViewById(R.id.thumbnailControl);
		ViewGroup strip = (ViewGroup) ((ViewGroup) navigator.getChildAt(0)).getChildAt(0);
		// The strip holds one thumbnail per page of the three-page document.
		assertEquals(3, strip.getChildCount());
		assertTrue(((ImageView) strip.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertFalse(((ImageView) strip.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
		// Clicking a thumbnail jumps to that page.
		strip.getChildAt(2).performClick();
		assertEquals("page2.html", shown(reader));

		// Contents lists the titles; a choice jumps and closes the list
		choose(reader, R.id.action_document_toc);
		View contents = reader.findViewById(R.id.tableOfContentsControl);
		// Idling lets the list lay out its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ((ViewGroup) contents).getChildAt(0);
		assertEquals(3, list.getChildCount());
		assertEquals("Markets", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText());
		// Position 1 and id 1 pick the second row, Markets, which is page 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("page1.html", shown(reader));
		assertEquals(View.GONE, contents.getVisibility());

		// Font size 2, 3, back to 1, then 2 is kept
		for (String size : new String[] { "2", "3", "1", "2" }) {
			choose(reader, R.id.action_document_fontsize);
			// Each choice runs the script with the size written to six decimals and multiplied by
			// 100, so size 2 gives 2.000000*100.
			assertEquals("document.body.style.fontSize = (" + size + ".000000*100) + '%';", script(reader));
		}

		// The page's image command opens the image viewer
		shadowOf(webView(reader)).getWebViewClient().shouldOverrideUrlLoading(webView(reader), "command://onImageClick/pic.png");
		assertTrue(image(next(ImageViewController.class)) instanceof BitmapDrawable);

		// Opened again at the saved size, with a font size script, and panes across then down
		UserDefaults settings = new UserDefaults();
		String[] scripts = { "fontSize", "webkitTextSizeAdjust" };
		for (int paneModel = 1; paneModel <= 2; paneModel++) {
			// Pane model 1 is paired with the fontSize script and model 2 with
			// webkitTextSizeAdjust. Each reopen must apply the saved size 2 through the script
			// chosen for it.
			settings.setObject(scripts[paneModel - 1], "fontSizeScript");
			settings.setInteger(paneModel, "paneModel");
			reader = open(doc1);
			assertTrue(script(reader).startsWith("document.body.style." + scripts[paneModel - 1] + " = (2.000000*100) + '%';"));
			// Replies to the last script's callback with the value [960,1410].
			shadowOf(webView(reader)).getLastEvaluatedJavascriptCallback().onReceiveValue("[960,1410]");
			// Model 1 is moved by a left swipe, and model 2 by a drag upward from y 400 to 200.
			if (paneModel == 1) swipeLeft(reader); else touch(reader, 100, 400, 0, 100, 300, 20, 100, 200, 40);
			assertEquals("page0.html", shown(reader));
			View page = reader.findViewById(R.id.pagedDocControl);
			// The gesture scrolls the WebView by one view width, or one view height for model 2,
			// instead of turning the page, so page0 stays shown.
			assertEquals(paneModel == 1 ? page.getWidth() : page.getHeight(), paneModel == 1 ? webView(reader).getScrollX() : webView(reader).getScrollY());
		}
	}

	@Test
	public void pageClampFontSizeWrapPaneCountsAndTheImagePath() throws Exception {
		// The settings screen only supplies a context and a files folder for the controls built by
		// hand.
		SettingsViewController screen = Robolectric.buildActivity(SettingsViewController.class).setup().get();
		final File folder = new File(screen.getFilesDir(), "doc");
		new File(folder, "img").mkdirs();
		// The sample image is copied under a name with a space, so the path has to be unescaped to
		// find it.
		Files.copy(Paths.get("stubs/content/doc1/pic.png"), new File(folder, "img/a b.png").toPath());
		PagedDocControlEx pages = new PagedDocControlEx(screen, null);
		pages.setDataSource(new DocumentDataSource() {
			public int numberOfPages() { return 3; }
			public URL urlForPageNumber(int n) { return URLUtils.fileURLWithPath(folder + "/page" + n + ".html"); }
		});
		// Out-of-range page numbers are clamped to the three pages: 7 becomes the last page, 2,
		// and -1 becomes 0.
		pages.setPageNumber(7);
		assertEquals(2, pages.pageNumber());
		pages.setPageNumber(-1);
		assertEquals(0, pages.pageNumber());

		WebView webView = (WebView) pages.getChildAt(0);
		// The %f placeholder is filled with six decimals, as the expected zoom(1.200000) shows.
		pages.setFontSizeScriptString("zoom(%f)");
		// Starting from the minimum 1.0, each call adds 0.2 until it reaches the maximum 1.4 and
		// then wraps back to 1.0, giving 1.2, 1.4 and 1.0.
		for (String size : new String[] { "1.2", "1.4", "1.0" }) {
			pages.cycleFontSizeFrom(1, 1.4f, 0.2f, false);
			assertEquals("zoom(" + size + "00000)", shadowOf(webView).getLastEvaluatedJavascript());
		}

		// Partial panes count. Across, 961/320 is just over 3, so there are 4 panes; down, 900/400
		// is 2.25, so there are 3.
		Size view = new Size(320, 400), content = new Size(961, 900);
		assertEquals(4, new VariablePanePartitioning().numberOfPanes(content, view));
		assertEquals(3, new VerticalVariablePanePartitioning().numberOfPanes(content, view));
		// Pane 2 of the vertical layout starts two view heights down, at y 800.
		assertEquals(new Point(0, 800), new VerticalVariablePanePartitioning().paneOrigin(2, view));

		// The image's path is relative to the page, as the page's command gives it
		screen.presentViewController(ViewLauncher.launcherForClass(ImageViewController.class, pages, "img/a%20b.png"));
		// The %20 in the command path must be decoded to find the file named a b.png.
		assertTrue(image(next(ImageViewController.class)) instanceof BitmapDrawable);
	}
}
