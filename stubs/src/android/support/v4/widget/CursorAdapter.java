/* Stand-in for the support library's android.support.v4.widget.CursorAdapter (served only as an AAR): the framework's CursorAdapter. */
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {
	public CursorAdapter(Context context, Cursor c) {
		// Passes flags 0, whereas the library's two-argument constructor turns on auto-requery.
		super(context, c, 0);
	}
}
