/*
 * Shows one static screen that fills two text views from formatted string resources: the version
 * name from AppSettings and the last data update from StationDatabase. Callers open it through
 * start.
 */
package it.belneza.generic.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.belneza.generic.data.AppSettings;
import it.belneza.generic.data.StationDatabase;
import it.belneza.gpl.R;

/**
 * The app's version and the date of the stored data.
 */
public class AboutActivity extends Activity {

	/**
	 * Taking an Activity, not any Context, lets the new screen join the caller's task without
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void start(Activity context) {
		context.startActivity(new Intent(context, AboutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.about_version)).setText(
				getString(R.string.about_version, AppSettings.getVersionName(this)));
		((TextView) findViewById(R.id.about_data)).setText(
				getString(R.string.about_data, StationDatabase.getLastUpdateDisplay(this)));
	}
}
