/* Stand-in for the QuickAction popup's net.londatiga.android.ActionItem (not served): one entry, with its id, title and icon. */
package net.londatiga.android;

public class ActionItem {
	final int actionId;
	final int titleRes;
	final int iconRes;

	public ActionItem(int actionId, int titleRes, int iconRes) {
		this.actionId = actionId;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}
}
