/*
 * Builds one square thumbnail per photo of a station and loads each one from its URL with
 * Universal Image Loader. start packs the station and the title into the intent, and onCreate
 * reads both back before building the thumbnails.
 */
package it.belneza.generic.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

/**
 * The thumbnails of one station's photos, under the title given.
 */
public class PhotoActivity extends Activity {

	public static void start(Activity activity, Stazione station, String title, Location location) {
		Intent intent = new Intent(activity, PhotoActivity.class);
		intent.putExtra("station", station);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);
		setTitle(getIntent().getStringExtra("title"));

		Stazione station = getIntent().getParcelableExtra("station");
		LinearLayout thumbnails = (LinearLayout) findViewById(R.id.photos);
		int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
		// photos is the count read from the feed's photos attribute. Offsets 0 to photos-1 each
		// name one thumbnail URL, and a count of 0 leaves the layout empty.
		for (int offset = 0; offset < station.photos; offset++) {
			ImageView thumbnail = new ImageView(this);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Both sides use the thumbnail_size dimension in pixels. CENTER_CROP fills that square
			// without distortion by cutting off the overflow.
			thumbnails.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
			ImageLoader.getInstance().displayImage(station.getThumbnailUrl(offset), thumbnail);
		}
	}
}
