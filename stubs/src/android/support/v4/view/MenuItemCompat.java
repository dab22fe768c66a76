/* Stand-in for the support library's android.support.v4.view.MenuItemCompat (served only as an AAR): it hands on to the framework's MenuItem. */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
	private MenuItemCompat() {
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}

	public static void setShowAsAction(MenuItem item, int actionEnum) {
		item.setShowAsAction(actionEnum);
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
