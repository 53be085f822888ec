/*
 * Shows the reader's stored settings in the form widgets and writes them back when the user
 * commits. The settings are the feed endpoint with a history of up to five entries, the pane mode,
 * the vertical scroll and paging flags, the font size range and step, and a font size script.
 * viewDidLoad first passes on any launch URI, then sets up the pane spinner before
 * loadFromSettings selects an entry in it. If settings were already stored, it then jumps straight
 * to the document picker. commitSettings compares the endpoint before and after saveToSettings to
 * decide between removing all documents and only clearing render state.
 */
package com.altero.pugpigreader;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altero.pugpig.app.ActionBarCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no fields: all form state lives in the widgets and in UserDefaults, read and written
 * through new UserDefaults instances in each method.
 */
public class SettingsViewController extends ActionBarCompatViewController {

	public SettingsViewController() {
		// Hands the settings layout resource to the base controller; viewDidLoad looks up every
		// widget below by id within it.
		super(R.layout.settingsview);
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void viewDidLoad() {
		// Customise action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Optionally prefill information from an incoming URL
		Intent launchIntent = getIntent();
		Uri launchUri = launchIntent.getData();
		// A launch URI with data is passed to the app delegate before the form is filled from
		// stored settings further down.
		if (launchUri != null) {
			AppDelegate app = (AppDelegate) Application.delegate();
			app.initSettingsFromUrl(launchUri.toString());
		}

		// Let super do stuff 
		super.viewDidLoad();

		// Populate pane options
		Spinner paneSpinner = (Spinner) findViewById(R.id.paneModel);
		// The position in this array is the integer stored as paneModel: Simple is 0, Horizontal
		// is 1, Vertical is 2. The adapter must be set before loadFromSettings calls setSelection.
		CharSequence[] paneModes = { "Simple", "Horizontal", "Vertical" }; 
		ArrayAdapter<CharSequence> paneAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, paneModes);
		paneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paneSpinner.setAdapter(paneAdapter);

		// Load settings
		boolean loadRss = loadFromSettings();

		// Show version number
		displayVersionNumber();

		// Image is hidden on tiny devices, otherwise tapping it opens the website
		ImageView imageView = (ImageView) findViewById(R.id.imagePugpig);
		if (imageView != null) {
			if (AppDelegate.isTinyDevice()) {
				imageView.setVisibility(View.GONE);
			}
			else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reader.example/"));
						startActivity(i);
					}
				});				
			}
		}

		TextView textView = (TextView) findViewById(R.id.labelMoreInfo);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reader.example/"));
				startActivity(i);
			}
		});				
		
		// loadRss is true only when an endpointURL was already stored, so on a first run the user
		// stays on this form.
		if (loadRss) {
			// Settings already stored, so go straight to the document picker
			AppDelegate app = (AppDelegate) Application.delegate();
			app.openDocumentPicker();
		}
	}

	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();		
	}

	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}

	/**
	 * Reads every key and fills the widgets, returning false when endpointURL is missing. The
	 * hard-coded defaults replace the read values only in that case; when an endpoint exists, the
	 * other values are used exactly as read.
	 */
	private boolean loadFromSettings() {

		boolean haveSettings = true;

		UserDefaults defaults = new UserDefaults();
		String endpointURL = defaults.stringForKey("endpointURL");
		String endpointHistory = defaults.stringForKey("endpointHistory");
		// With no stored history, the current URL alone becomes the history, so the split below
		// yields a one-item list.
		if (endpointHistory == null) {
			endpointHistory = endpointURL;
		}
		int paneModel = defaults.integerForKey("paneModel");
		boolean verticalScrolling = defaults.boolForKey("verticalScrolling");
		boolean verticalPaging = defaults.boolForKey("verticalPaging");
		float minFontSize = defaults.floatForKey("minFontSize");
		float maxFontSize = defaults.floatForKey("maxFontSize");
		float fontSizeIncrement = defaults.floatForKey("fontSizeIncrements");
		String fontSizeScript = defaults.stringForKey("fontSizeScript");

		// Set defaults if nothing stored already
		if (endpointURL == null) {
			haveSettings = false;
			endpointURL = "http://api.reader.example/feed/opds?atom=true";
			endpointHistory = endpointURL;
			paneModel = 0;
			verticalScrolling = true;
			verticalPaging = false;
			minFontSize = 1f;
			maxFontSize = 1.4f;
			fontSizeIncrement = 0.2f;
			fontSizeScript = "";
		}

		// History is stored with a newline after every entry, and split drops trailing empty
		// strings: "a\nb\n" becomes [a, b].
		String[] history = endpointHistory.split("\n");

		AutoCompleteTextView opds = (AutoCompleteTextView) findViewById(R.id.editOPDS);
		opds.setText(endpointURL);
		ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, history);
		opds.setAdapter(dropdownAdapter);

		Spinner paneSpinner = (Spinner) findViewById(R.id.paneModel);
		// Passing false selects without animation; the index must fall within the three entries of
		// the spinner's adapter.
		paneSpinner.setSelection(paneModel, false);

		CompoundButton checkVerticalScroll = (CompoundButton) findViewById(R.id.checkVerticalScroll);
		checkVerticalScroll.setChecked(verticalScrolling);

		CompoundButton checkVerticalPage = (CompoundButton) findViewById(R.id.checkVerticalPage);
		checkVerticalPage.setChecked(verticalPaging);

		setTextViewFromFloat(R.id.editFontMinSize, minFontSize);
		setTextViewFromFloat(R.id.editFontMaxSize, maxFontSize);
		setTextViewFromFloat(R.id.editFontSizeIncrement, fontSizeIncrement);
		TextView editFontSizeScript = (TextView) findViewById(R.id.editFontSizeScript);
		editFontSizeScript.setText(fontSizeScript);

		return haveSettings;
	}

	private void saveToSettings() {

		final int maxHistory = 5;

		UserDefaults defaults = new UserDefaults();

		AutoCompleteTextView opds = (AutoCompleteTextView) findViewById(R.id.editOPDS);
		String endpointURL = opds.getText().toString();

		// Needs to be a valid URL protocol
		if (!endpointURL.toLowerCase().startsWith("http://")
				&& !endpointURL.toLowerCase().startsWith("https://")) {
			endpointURL = "http://" + endpointURL;
		}

		// Store the endpoint and read back the existing history
		defaults.setObject(endpointURL, "endpointURL");
		String endpointHistory = defaults.stringForKey("endpointHistory");
		if (endpointHistory == null) {
			endpointHistory = endpointURL;
		}

		// Add the new item - or remove and insert at head
		ArrayList<String> history = new ArrayList<String>(Arrays.asList(endpointHistory.split("\n")));
		// Removes every copy of the URL, not just the first, so the insert below moves it to the
		// front without leaving duplicates.
		for ( ; ; ) {
			int index = history.indexOf(endpointURL);
			if (index == -1) {
				break;
			}
			history.remove(index);
		}
		history.add(0, endpointURL);
		// Trims from the tail: if the list holds six entries after the insert, the oldest one is
		// dropped.
		while (history.size() > maxHistory) {
			history.remove(history.size()-1);
		}

		// Set dropdown back to new entries
		ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, history);
		opds.setAdapter(dropdownAdapter);

		StringBuilder sb = new StringBuilder();
		// Every entry, including the last, ends in a newline, matching the split done when the
		// history is read back.
		for (String item : history) {
			sb.append(item + "\n");
		}
		defaults.setObject(sb.toString(), "endpointHistory");

		// Miscellaneous
		Spinner paneSpinner = (Spinner) findViewById(R.id.paneModel);
		// Saves the spinner position, which is the index into the paneModes order.
		defaults.setInteger(paneSpinner.getSelectedItemPosition(), "paneModel");

		CompoundButton checkVerticalScroll = (CompoundButton) findViewById(R.id.checkVerticalScroll);
		defaults.setBool(checkVerticalScroll.isChecked(), "verticalScrolling");

		CompoundButton checkVerticalPage = (CompoundButton) findViewById(R.id.checkVerticalPage);
		defaults.setBool(checkVerticalPage.isChecked(), "verticalPaging");

		defaults.setFloat(floatFromTextView(R.id.editFontMinSize), "minFontSize");
		defaults.setFloat(floatFromTextView(R.id.editFontMaxSize), "maxFontSize");
		defaults.setFloat(floatFromTextView(R.id.editFontSizeIncrement), "fontSizeIncrements");
		TextView editFontSizeScript = (TextView) findViewById(R.id.editFontSizeScript);
		defaults.setObject(editFontSizeScript.getText().toString(), "fontSizeScript");

		defaults.synchronize();
	}

	/**
	 * Any text that Float.valueOf rejects, including an empty field, is saved as 0f.
	 */
	private float floatFromTextView(int resourceID) {
		String text = ((TextView) findViewById(resourceID)).getText().toString();
		float value = 0f;
		try {
			value = Float.valueOf(text);
		}
		catch (NumberFormatException e) {
			// Ignore non-numeric entries
		}
		return value;
	}

	/**
	 * Float.toString renders, for example, 1.4f as "1.4", which floatFromTextView parses back to
	 * the same float.
	 */
	private void setTextViewFromFloat(int resourceID, float value) {
		String valueString = "";
		try {
			valueString = Float.toString(value);
		}
		catch (NumberFormatException e) {
			// Fall back to an empty string
		}
		((TextView) findViewById(resourceID)).setText(valueString);
	}

	private void displayVersionNumber() {
		// The version label is built from fixed literals and does not read any package metadata.
		String version = "2.5" + " (" + "3da2008" + ")";
		((TextView) findViewById(R.id.labelVersion)).setText(version);
	}

	/**
	 * The old endpoint must be read before saveToSettings overwrites it. A missing one becomes "",
	 * so the equals check below works and the first commit always counts as a change.
	 */
	private void commitSettings() {
		UserDefaults defaults = new UserDefaults();

		// See whether we need to clear the document state (if the endpoint changes)
		String oldEndpointURL = defaults.stringForKey("endpointURL");
		if (oldEndpointURL == null) {
			oldEndpointURL = "";
		}
		saveToSettings();
		defaults.synchronize();
		String newEndpointURL = defaults.stringForKey("endpointURL");

		// A changed endpoint removes all document data and refreshes; an unchanged one only clears
		// the render state held by the shared DocumentManager.
		if (!oldEndpointURL.equals(newEndpointURL)) {
			// If endpoint is different then nuke document data
			AppDelegate app = (AppDelegate) Application.delegate();
			app.removeAllDocumentsAndRefresh();
		}
		else {
			// Otherwise just clear the render state
			DocumentManager manager = DocumentManager.sharedManager();
			manager.clearRenderState();
		}
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settingsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Commit saves and then opens the picker, while cancel opens the picker without saving. In
		// both cases, and for any other item, the method returns whatever super's handling
		// returns.
		switch (item.getItemId()) {
		case R.id.action_settings_commit:
			commitSettings();
			AppDelegate app = (AppDelegate) Application.delegate();
			app.openDocumentPicker();
			break;

		case R.id.action_settings_cancel:
			// Reuses the app variable declared in the commit case, since all cases of a switch
			// share one scope.
			app = (AppDelegate) Application.delegate();
			app.openDocumentPicker();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
