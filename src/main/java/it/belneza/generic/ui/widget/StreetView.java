/*
 * Provides an image view that loads a street-level picture of the given station, requested at the
 * view's own size. Loading happens on each size change, through the shared image loader with
 * in-memory caching.
 */
package it.belneza.generic.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.belneza.generic.data.Stazione;

public class StreetView extends ImageView {
	
	Stazione station;

	public StreetView(Context context) {
		super(context);
	}

	public StreetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StreetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Skipped in the layout editor and when no station has been set.
		if (!this.isInEditMode() && station != null) {
			final ImageLoader streetViewImageDisplay = ImageLoader.getInstance();
			final DisplayImageOptions streetViewImageDisplayOptions =
					new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();

			// The requested image is sized to the view's new width and height.
			final String streetViewUrl = station.getStreetViewUrl(w, h);
			streetViewImageDisplay.displayImage(streetViewUrl, this, streetViewImageDisplayOptions);
		}
	}

	/**
	 * Only stores the station; the image loads on the next size change.
	 */
	public void setStation(Stazione station) {
		this.station = station;
	}

}
