/* Stand-in for the support library's android.support.v7.app.ActionBar (served only as an AAR): it hands on to the framework's action bar. */
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public Context getThemedContext() {
		return bar.getThemedContext();
	}
}
