/*
 * Stand-in for the support library's android.support.v4.app.NavUtils (served only as an AAR): up
 * goes to the manifest's parentActivityName, clearing the screens above it, and this one closes.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class NavUtils {
	private NavUtils() {
	}

	public static void navigateUpFromSameTask(Activity activity) {
		Intent upIntent = activity.getParentActivityIntent();
		if (upIntent == null) {
			throw new IllegalArgumentException("Activity " + activity.getClass().getSimpleName()
					+ " does not have a parent activity name specified.");
		}
		// Starts the parent, then finishes; the library calls Activity.navigateUpTo on newer
		// platforms.
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(upIntent);
		activity.finish();
	}
}
