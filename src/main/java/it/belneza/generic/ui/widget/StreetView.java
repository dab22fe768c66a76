package it.belneza.generic.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.c.a.b.c_2;
import com.c.a.b.d_2;

import it.belneza.generic.data.Stazione;

/**
 * Image view that loads a street view picture for the station, sized to the view.
 */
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
		
		// The URL depends on the view size, so loading waits until a size is known. It is skipped
		// in the layout editor and when no station is set.
		if (!this.isInEditMode() && station != null) {
			final d_2 streetViewImageDisplay = d_2.a();
			final c_2 streetViewImageDisplayOptions =
					new c_2.a_2()
					.a(true)
					.a(com.c.a.b.a.d_2.IN_SAMPLE_INT)
					.b();

			final String streetViewUrl = station.getStreetViewUrl(w, h);
			streetViewImageDisplay.a(streetViewUrl, this, streetViewImageDisplayOptions);
		}
	}

	/**
	 * Only stores the station. The image loads on the next size change.
	 */
	public void setUrl(Stazione son) {
		this.station = son;
	}

}
