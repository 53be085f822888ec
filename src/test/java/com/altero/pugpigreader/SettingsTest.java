/*
 * Checks the settings screen: the first-launch defaults, saving and cancelling the form, the
 * history of saved endpoints, links that carry an endpoint and options, and the app's session
 * reports and hourly feed reload. Saves go through the commit menu item and are read back through
 * UserDefaults. The next screen is read from the intent the settings activity started.
 */
package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SettingsViewController launch(Intent intent) {
		return Robolectric.buildActivity(SettingsViewController.class, intent).setup().get();
	}

	private static String text(SettingsViewController settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private static void save(SettingsViewController settings, String endpoint) {
		((TextView) settings.findViewById(R.id.editOPDS)).setText(endpoint);
		shadowOf(settings).clickMenuItem(R.id.action_settings_commit);
	}

	private static String nextScreen(SettingsViewController settings) {
		Intent next = shadowOf(settings).getNextStartedActivity();
		// Null when nothing was started, as on a first launch with no stored settings.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsTheDefaultsAndSaveStoresTheForm() {
		SettingsViewController settings = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("http://api.reader.example/feed/opds?atom=true", text(settings, R.id.editOPDS));
		assertEquals(0, ((Spinner) settings.findViewById(R.id.paneModel)).getSelectedItemPosition());
		assertTrue(((CompoundButton) settings.findViewById(R.id.checkVerticalScroll)).isChecked());
		assertFalse(((CompoundButton) settings.findViewById(R.id.checkVerticalPage)).isChecked());
		// The four fields are joined with spaces; the script field starts empty, hence the
		// trailing space.
		assertEquals("1.0 1.4 0.2 ", text(settings, R.id.editFontMinSize) + " " + text(settings, R.id.editFontMaxSize)
				+ " " + text(settings, R.id.editFontSizeIncrement) + " " + text(settings, R.id.editFontSizeScript));
		assertEquals("2.5 (3da2008)", text(settings, R.id.labelVersion));
		assertNull(nextScreen(settings));

		for (int i = 1; i <= 6; i++) {
			save(settings, "feeds.example/" + i);
			assertEquals(DocumentPickerViewController.class.getName(), nextScreen(settings));
		}
		assertEquals("http://feeds.example/6", new UserDefaults().stringForKey("endpointURL"));
		AutoCompleteTextView endpoint = (AutoCompleteTextView) settings.findViewById(R.id.editOPDS);
		// The history keeps the five newest endpoints, newest first, so /6 sits at 0, /2 at 4, and
		// /1 has dropped out.
		assertEquals(5, endpoint.getAdapter().getCount());
		assertEquals("http://feeds.example/6", endpoint.getAdapter().getItem(0));
		assertEquals("http://feeds.example/2", endpoint.getAdapter().getItem(4));

		// With settings stored, the next launch goes straight to the document list.
		assertEquals(DocumentPickerViewController.class.getName(), nextScreen(launch(new Intent(Intent.ACTION_MAIN))));
	}

	private static String lastAnalyticsCall() {
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("FlurryAgent");
		// Everything from " for " onward is cut, so only the event remains, such as session
		// started.
		return calls.get(calls.size() - 1).msg.replaceAll(" for .*", "");
	}

	@Test
	public void theAppTellsItsDelegateAsItComesAndGoes() throws Exception {
		ContentServer server = ContentServer.start();
		try {
			// The endpoint is stored before launch, so the app has a feed to load once it resumes.
			new UserDefaults().setObject(server.url("opds.xml"), "endpointURL");
			ActivityController<SettingsViewController> launched = Robolectric.buildActivity(SettingsViewController.class).setup();
			assertSame(launched.get(), Application.topViewController());
			assertEquals("session started", lastAnalyticsCall());

			// Stopping the activity ends the session; no documents have arrived by this point.
			launched.pause().stop();
			assertEquals("session ended", lastAnalyticsCall());
			assertEquals(0, DocumentManager.sharedManager().documents().size());

			// Coming back starts a new session and a feed load. The loop polls up to 100 times at
			// 50 ms for the three stub documents.
			launched.restart().resume();
			assertEquals("session started", lastAnalyticsCall());
			for (int i = 0; i < 100 && DocumentManager.sharedManager().documents().isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(3, DocumentManager.sharedManager().documents().size());

			// The feed is read again every hour
			DocumentManager.sharedManager().removeAllDocuments();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
			assertEquals(0, DocumentManager.sharedManager().documents().size());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			for (int i = 0; i < 100 && DocumentManager.sharedManager().documents().isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(3, DocumentManager.sharedManager().documents().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void cancelOpensTheListWithoutSaving() {
		SettingsViewController settings = launch(new Intent(Intent.ACTION_MAIN));
		((TextView) settings.findViewById(R.id.editOPDS)).setText("feeds.example/other");
		shadowOf(settings).clickMenuItem(R.id.action_settings_cancel);
		assertEquals(DocumentPickerViewController.class.getName(), nextScreen(settings));
		// Nothing was stored in this test, and cancel leaves the endpoint unset.
		assertNull(new UserDefaults().stringForKey("endpointURL"));
	}

	@Test
	@Config(qualifiers = "w600dp-h900dp")
	public void pictureAndMoreInfoOpenTheWebSite() {
		SettingsViewController settings = launch(new Intent(Intent.ACTION_MAIN));
		settings.findViewById(R.id.imagePugpig).performClick();
		// The picture and the more-info label open the same site, and the label's intent is also
		// checked to be a view action.
		assertEquals(Uri.parse("http://reader.example/"), shadowOf(settings).getNextStartedActivity().getData());
		settings.findViewById(R.id.labelMoreInfo).performClick();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://reader.example/"), browser.getData());
	}

	@Test
	public void aLinkStoresItsEndpointAndOptions() {
		// The link's own scheme is replaced by http. The fragment holds name=value options
		// separated by colons, and they are stored and shown: pane model 2, vertical scrolling off
		// and a minimum font of 1.2.
		SettingsViewController settings = launch(new Intent(Intent.ACTION_VIEW,
				Uri.parse("pugpigreader://127.0.0.1:8080/opds.xml#paneModel=2:verticalScrolling=0:minFontSize=1.2")));
		assertEquals("http://127.0.0.1:8080/opds.xml", new UserDefaults().stringForKey("endpointURL"));
		assertEquals("http://127.0.0.1:8080/opds.xml", text(settings, R.id.editOPDS));
		assertEquals(2, ((Spinner) settings.findViewById(R.id.paneModel)).getSelectedItemPosition());
		assertFalse(((CompoundButton) settings.findViewById(R.id.checkVerticalScroll)).isChecked());
		assertEquals("1.2", text(settings, R.id.editFontMinSize));

		// A host of https followed by // yields an https endpoint. The non-numeric pane model x
		// leaves the spinner at position 0, and the malformed escape %2 in another option does not
		// stop the launch.
		settings = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pugpigreader://https//host.example/feed#paneModel=x:fontSizeScript=%2")));
		assertEquals("https://host.example/feed", text(settings, R.id.editOPDS));
		assertEquals(0, ((Spinner) settings.findViewById(R.id.paneModel)).getSelectedItemPosition());
	}
}
