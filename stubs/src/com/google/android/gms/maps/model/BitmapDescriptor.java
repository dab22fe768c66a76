/* Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not served as a jar): it keeps the bitmap. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The icon's bitmap, as the renderer would draw it. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
