package com.altero.pugpigreader;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchShowsSettings() {
		SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
		assertEquals("2.5 (3da2008)", ((TextView) settings.findViewById(R.id.labelVersion)).getText().toString());
	}
}
