package it.belneza.generic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.belneza.generic.data.Stazione;

public class BitmapScaler {
	/**
	 * Returns 1 when the image already fits the requested size. Otherwise it divides the shorter
	 * side by its request. Example: 400x300 with a 100x100 request takes 300 / 100 = 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				// This is float division. A zero request gives infinity, and the int cast turns
				// that into Integer.MAX_VALUE.
				inSampleSize = (int) Math.floor((float) height
						/ (float) reqHeight);
			} else {
				inSampleSize = (int) Math.floor((float) width
						/ (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	public static Drawable loadScaledDrawable(Resources res, Stazione.CompanyCode code,
			int boundsStart, int boundsEnd) {
		int companyIconRes = Stazione.getCompanyIcon(code);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decode returns no bitmap and only fills outWidth
		// and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, companyIconRes, options);

		// Find the correct scale value for a square of the bounds' size.
		options.inSampleSize = calculateInSampleSize(options,
				boundsEnd - boundsStart, boundsEnd - boundsStart);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeResource(res, companyIconRes, options);
		Drawable d = new BitmapDrawable(res, bmp);
		// The arguments are left, top, right, bottom. Example: start 10 and end 50 give a 40x40
		// square placed at (10,10).
		d.setBounds(boundsStart, boundsStart, boundsEnd, boundsEnd);

		return d;
	}

}
