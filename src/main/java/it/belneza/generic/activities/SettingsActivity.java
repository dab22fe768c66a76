/*
 * Inflates res/xml/preferences through the deprecated PreferenceActivity API. Each preference
 * saves the user's change to shared preferences as soon as it is made.
 */
package it.belneza.generic.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.belneza.gpl.R;

/**
 * The settings that AppSettings.loadSettings reads: search distance, company filter, keep the
 * screen on, marker size.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
