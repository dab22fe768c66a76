/*
 * Draws Stazione cluster items on a Google Map as custom pin bitmaps. Each bitmap is iconSize wide
 * and twice as tall: the pin shape filled with the marker colour, a white disc, the company logo,
 * then an optional favourite icon and a status badge on top. One Paint is shared and its colour,
 * style and text settings change at each drawing step, so the steps must run in order. Built icons
 * are cached by the item's getCacheKey. setIconSize rebuilds the pin path and empties the icon
 * cache so that icons of the old size are not reused.
 */
package it.belneza.generic.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.belneza.generic.BitmapScaler;
import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

import java.io.Serializable;
import java.util.HashMap;

public class StationMarkerRenderer extends DefaultClusterRenderer<Stazione> {

	private final Context context;

	/**
	 * With the default of 50 each bitmap is 50 by 100 pixels.
	 */
	int iconSize = 50;
	/**
	 * Items with equal cache keys share one descriptor, so the key has to tell apart everything
	 * the bitmap shows: company, favourite flag and status.
	 */
	HashMap<Serializable, BitmapDescriptor> markerCache = new HashMap<Serializable, BitmapDescriptor>();
  private Path markerPath = null;
  private BitmapDrawable favouriteIcon = null;
  private Paint paint = null;
	
	public StationMarkerRenderer(Context context, GoogleMap map, ClusterManager<Stazione> clusterManager) {
		super(context, map, clusterManager);
		
		this.context = context;
		
		paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Style.FILL);
    markerPath = createMarkerPath();
	}

  private void drawFavouriteIcon(Canvas canvas) {
    if (favouriteIcon == null) {
      favouriteIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.favourite);
      // Bounds are fixed the first time and kept until setIconSize clears the icon; for size 50
      // they are (25, 37, 50, 62), using integer division.
      favouriteIcon.setBounds(iconSize/2, iconSize*3/4, iconSize, iconSize*5/4);
    }
    favouriteIcon.draw(canvas);
  }

  private void drawStatusBadge(Canvas canvas, Stazione.StationStatus status) {
    // Any status not listed here gets no badge.
    switch (status) {
      case TEMP_CHIUSO:
        drawBadge(canvas, "TEMPOR.", "CHIUSO", Color.YELLOW);
        break;
      case DEF_CHIUSO:
        drawBadge(canvas, "DEFINIT.", "CHIUSO", Color.GRAY);
        break;
      case IN_APERTURA:
        drawBadge(canvas, "IN", "APERTURA", Color.YELLOW);
        break;
      case IN_COSTRUZIONE:
        drawBadge(canvas, "IN", "COSTRUZ.", Color.YELLOW);
        break;
      case SCIOPERO:
        drawBadge(canvas, "PROBABILE", "SCIOPERO", Color.RED);
        break;
      default:
        // No badge drawn otherwise.
    }
  }

  private void drawBadge(Canvas canvas, String badgeTextFirstLine, String badgeTextSecondLine, int bgColor) {
    Path path = new Path();
    // rect from x = 0 to iconSize, y = iconSize*1/4 to iconSize*3/4
    path.addRect(0, iconSize*1/4, iconSize, iconSize*3/4, Direction.CCW);
    paint.setColor(bgColor);
    paint.setStyle(Style.FILL);
    canvas.drawPath(path, paint);
    paint.setColor(Color.BLACK);
    paint.setTextAlign(Align.CENTER);
    // The text size grows with the icon: for size 50 it is 500 / 0.7 / 72, about 9.9 pixels.
    paint.setTextSize((float)(10*iconSize / .7 / 72));

    Rect bounds = new Rect();
    // The height of the second line sets its baseline, so the first line sits just above the
    // vertical centre and the second just below it, about two pixels apart.
    paint.getTextBounds(badgeTextSecondLine, 0, badgeTextSecondLine.length(), bounds);
    int textHeight = Math.abs(bounds.height());

    canvas.drawText(badgeTextFirstLine, iconSize/2, iconSize/2-1, paint);
    canvas.drawText(badgeTextSecondLine, iconSize/2, iconSize/2 + textHeight + 1, paint);
  }


  private Path createMarkerPath() {
	    // The path starts with a 250-degree arc of the circle that fills the top square, from -215
	    // to 35 degrees, then adds two elliptical flanks that meet at the pin tip.
	    Path path = new Path();

	    //  left ellipse
	    path.addArc(new RectF(0, 0, iconSize, iconSize), -215, 250);

	    // right ellipse
	    // shift curve so we can select correct portion: left edge should be at iconSize/2
	    RectF shifted = new RectF (iconSize/2f, iconSize/2f, iconSize*5/2f, iconSize*7/2f);
	    // The shifted ellipse is centred at (1.5*iconSize, 2*iconSize), so sweeping from -127 to
	    // -180 degrees ends at its left edge, the bottom centre of the bitmap, (25, 100) for size
	    // 50; arcTo joins it to the circle with a straight line.
	    path.arcTo(shifted, -127, -53);
	    
	    // shift again
    	shifted.offset(-iconSize*2, 0);
    	// After moving the ellipse left by 2*iconSize, its 0-degree point is the same tip, so
    	// sweeping to -53 degrees draws the left flank upward, and close joins it back to the
    	// circle arc.
    	path.arcTo(shifted, 0, -53);

	    path.close();
	    
	    return path;
  }
  
  public Bitmap createMarkerBitmap (int color, boolean favourite, Stazione.CompanyCode company, boolean isFavourite, Stazione.StationStatus status) {
    // The colour is set again on every call because the previous call left the shared paint white
    // or badge-coloured.
    paint.setColor(color);
    
    // The bitmap is twice as tall as it is wide so that the tip at y = 2*iconSize fits.
    Bitmap output = Bitmap.createBitmap(iconSize, iconSize*2, Config.ARGB_8888);
    if (output == null)
      return null;
    
    Canvas canvas = new Canvas(output);
    canvas.drawPath(markerPath, paint);
    paint.setColor(Color.WHITE);
    // The white disc is inset by iconSize/15 from the outline, giving a radius of 22 for size 50.
    canvas.drawCircle(iconSize/2, iconSize/2, iconSize/2 - iconSize/15, paint);
    BitmapDrawable drawable = (BitmapDrawable) BitmapScaler.loadScaledDrawable(context.getResources(), company, iconSize*1/5, iconSize*4/5);

    drawable.setAntiAlias(true);
    drawable.draw(canvas);

    if (isFavourite)
      drawFavouriteIcon(canvas);
    drawStatusBadge(canvas, status);
    
    return output;
  }

  
@Override
protected void onBeforeClusterItemRendered(Stazione item, MarkerOptions markerOptions) {
		BitmapDescriptor bitmapDescriptor = null;
		if (markerCache.containsKey(item.getCacheKey())) {
			bitmapDescriptor = markerCache.get(item.getCacheKey());
		}
	    
		if (bitmapDescriptor == null) {
			// Every marker uses the marker_color resource; only the logo, favourite icon and badge
			// differ between icons.
			bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(context.getResources().getColor(R.color.marker_color), false, item.getCompanyCode(), item.isFavourite(), item.getStatusType()));
		    markerCache.put(item.getCacheKey(), bitmapDescriptor);
		}
				
	    markerOptions
	            .icon(bitmapDescriptor)
	            .title(item.name);
}

  public void setIconSize(int iconSize) {
    // Only 65% of the requested size is kept, truncated: setIconSize(100) stores 65.
    this.iconSize = (int)(iconSize*.65);
    markerPath = createMarkerPath();
    // Cleared so the favourite icon is loaded again with bounds for the new size.
    favouriteIcon = null;
    markerCache.clear();
  }

}
