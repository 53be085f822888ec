/*
 * Drives the document list screen against a local stub content server. Settings are saved to open
 * the list, and then the test waits on the main looper for feed results, cover downloads and menu
 * changes. Views are found by their integer tags through a recursive walk, and the labels tagged 3
 * give the titles in order. A server starts for each test instance and is stopped after each test.
 */
package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentGridPicker;
import com.altero.pugpig.ui.DocumentLinearPicker;
import com.altero.pugpig.ui.Label;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {

	/**
	 * This is the exact text the picker must show when the feed fails. The blank-message test
	 * compares it word for word.
	 */
	private static final String BLANK = "The OPDS feed could not be retrieved, or there were no documents in the feed.";

	/**
	 * JUnit creates one instance per test method, so each test gets its own server, and stop()
	 * shuts it down afterwards.
	 */
	private final ContentServer server = ContentServer.start();

	@After
	public void stop() {
		server.stop();
	}

	/** Saves the endpoint on the settings screen, which opens the document list. */
	private DocumentPickerViewController save(String endpoint) {
		SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
		((TextView) settings.findViewById(R.id.editOPDS)).setText(endpoint);
		// Committing on the settings screen starts the list screen. That started intent is
		// replayed to build the picker under test.
		settings.onOptionsItemSelected(menu(settings).findItem(R.id.action_settings_commit));
		return Robolectric.buildActivity(DocumentPickerViewController.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	private static Menu menu(ViewController vc) {
		return ((Toolbar) vc.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/**
	 * Walks the tree depth first, collecting visible views whose tag equals the integer. A hidden
	 * match is not added, but its children are still searched, so the results come out in layout
	 * order.
	 */
	private static ArrayList<View> tagged(View v, int tag, ArrayList<View> found) {
		if (Integer.valueOf(tag).equals(v.getTag()) && v.getVisibility() == View.VISIBLE) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tagged(((ViewGroup) v).getChildAt(i), tag, found);
		}
		return found;
	}

	private static String names(ViewController vc) {
		StringBuilder s = new StringBuilder();
		// Each title is followed by a semicolon. Three titles therefore split into three parts,
		// and no titles give the empty string.
		for (View label : tagged(vc.view(), 3, new ArrayList<View>())) {
			s.append(((Label) label).getText()).append(';');
		}
		return s.toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, advancing both the real clock and the main looper by 50 ms each
		// time, so background work and posted UI work both move on. After about ten seconds the
		// final assertion fails.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.call());
	}

	@Test
	public void listDownloadsAndOpensDocuments() throws Exception {
		final DocumentPickerViewController picker = save(server.url("opds.xml"));
		waitFor(() -> names(picker).equals("Premium Edition;Zip Edition;Harbour Weekly;"));
		// Tag 1 marks cover images, and each must receive a drawable once its download completes.
		for (final View cover : tagged(picker.view(), 1, new ArrayList<View>())) {
			waitFor(() -> ((ImageView) cover).getDrawable() != null);
		}

		// Tag 4 marks the action buttons, in list order, so this one belongs to the first listed
		// document.
		Button sold = (Button) tagged(picker.view(), 4, new ArrayList<View>()).get(0);
		sold.performClick(); // DummyAuth refuses: no download
		// Nothing tagged 5 becomes visible, and the label stays Download.
		assertEquals(0, tagged(picker.view(), 5, new ArrayList<View>()).size());
		assertEquals("Download", sold.getText().toString());

		// The third button belongs to Harbour Weekly, the third title, which is the document later
		// opened.
		final Button download = (Button) tagged(picker.view(), 4, new ArrayList<View>()).get(2);
		assertEquals("Download", download.getText().toString());
		download.performClick();
		// One tag-5 view appears as soon as the click starts the download.
		assertEquals(1, tagged(picker.view(), 5, new ArrayList<View>()).size());
		waitFor(() -> download.getVisibility() == View.VISIBLE && download.getText().toString().equals("Read"));

		// Once the button reads Read, clicking it selects the document and starts the reader
		// screen.
		download.performClick();
		assertEquals("Harbour Weekly", ((AbstractDocumentPicker) picker.view().getChildAt(0)).selectedDocument().title());
		assertEquals(DocumentViewController.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchesRefreshesAndShowsBlankMessage() throws Exception {
		final DocumentPickerViewController picker = save(server.url("opds.xml"));
		// The linear picker is shown first, and its own menu item is disabled while it is active.
		assertTrue(picker.view().getChildAt(0) instanceof DocumentLinearPicker);
		assertFalse(menu(picker).findItem(R.id.action_documentpicker_linear).isEnabled());
		picker.onOptionsItemSelected(menu(picker).findItem(R.id.action_documentpicker_grid));
		assertTrue(picker.view().getChildAt(0) instanceof DocumentGridPicker);
		assertTrue(menu(picker).findItem(R.id.action_documentpicker_linear).isEnabled());
		// Waiting for three titles ensures the grid has loaded before the refresh is triggered.
		waitFor(() -> names(picker).split(";").length == 3);

		final View cell = tagged(picker.view(), 1, new ArrayList<View>()).get(0);
		picker.onOptionsItemSelected(menu(picker).findItem(R.id.action_documentpicker_refresh));
		// A refresh rebuilds the cells. The old first cell must be detached, and a fresh set of
		// three titles must appear.
		waitFor(() -> !cell.isAttachedToWindow() && names(picker).split(";").length == 3);

		// Starting and then stopping a server yields an address that refuses connections, which
		// drives the failure path.
		ContentServer stopped = ContentServer.start();
		stopped.stop();
		final DocumentPickerViewController again = save(stopped.url("opds.xml"));
		// The grid choice made on the earlier picker carries over to this new one.
		assertTrue(again.view().getChildAt(0) instanceof DocumentGridPicker);
		// The blank message is the picker's second child view.
		final TextView blank = (TextView) ((ViewGroup) again.view().getChildAt(0)).getChildAt(1);
		// The test waits until loading has ended and the message is visible, then requires the
		// failure text with no titles shown.
		waitFor(() -> !((AppDelegate) Application.delegate()).isLoading() && blank.getVisibility() == View.VISIBLE);
		assertEquals(BLANK, blank.getText().toString());
		assertEquals("", names(again));
	}

	/**
	 * Receives actions named by string. picked takes no argument and pickedBy receives the sender,
	 * so both method forms are exercised.
	 */
	public static class Target {
		public String heard = "";

		public void picked() {
			heard += "picked;";
		}

		public void pickedBy(Object sender) {
			heard += sender.getClass().getSimpleName() + ";";
		}
	}

	@Test
	public void controlSendsActionsByName() {
		DocumentGridPicker picker = new DocumentGridPicker(Application.context());
		Target target = new Target();
		// picked listens for event 2, and pickedBy listens for 2 or 4. Sending 2 calls both in the
		// order they were added. After picked is removed, 2 reaches only pickedBy. Event 1 matches
		// neither, which gives picked;DocumentGridPicker;DocumentGridPicker;.
		picker.addActionForControlEvents(target, "picked", 2);
		picker.addActionForControlEvents(target, "pickedBy", 2 | 4);
		picker.sendActionsForControlEvents(2);
		picker.removeActionForControlEvents(target, "picked", 2);
		picker.sendActionsForControlEvents(2);
		picker.sendActionsForControlEvents(1);
		assertEquals("picked;DocumentGridPicker;DocumentGridPicker;", target.heard);
	}
}
