/* Stand-in for the support library's android.support.v7.widget.SearchView (served only as an AAR): the framework's SearchView. */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
	public SearchView(Context context) {
		super(context);
	}
}
