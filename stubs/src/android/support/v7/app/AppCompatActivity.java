/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity (served only as an
 * AAR): the framework's Activity, whose action bar getSupportActionBar wraps.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}
}
