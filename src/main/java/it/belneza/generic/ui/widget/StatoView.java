/*
 * Draws a two-line status label as a coloured band across the middle half of the view's height;
 * the label and colour depend on the station status. APERTO and any unlisted status draw nothing.
 * The paint and band path are created on the first label draw, from the measured size at that
 * moment, and are then reused. setStato redraws only when the status actually changes.
 */
package it.belneza.generic.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import it.belneza.generic.data.Stazione;

public class StatoView extends View {

	Stazione.StationStatus state = Stazione.StationStatus.APERTO;

	Paint paint;
	Path path;

	public StatoView(Context context) {
		super(context);
	}

	public StatoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void drawLabel(Canvas canvas, String text, String text2, int backgroundColor) {
		if (path == null) {
			path = new Path();
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			// The band spans from one quarter to three quarters of the height; it is built once,
			// with the size at first draw.
			path.addRect(0, getMeasuredHeight() * 1/4, getMeasuredWidth(), getMeasuredHeight() * 3/4, Path.Direction.CCW);
		}
		
		// sfondo
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);

		// Text size scales with the width: a width of 144 gives 1440 / 0.7 / 72 ≈ 28.6.
		final float textSize = (float) (getMeasuredWidth() * 10 / 0.7 / 72.0);
		paint.setTextSize(textSize);
		Rect textSizeRect = new Rect();
		paint.getTextBounds(text2, 0, text2.length(), textSizeRect);
		final int text2Height = Math.abs(textSizeRect.height());

		// le coordinate y sono la baseline del testo
		final int textYPos1 = getMeasuredHeight() / 2 - 1; 
		// The first line's baseline sits just above the centre, so the text rises from the middle.
		canvas.drawText(text, getMeasuredWidth() / 2, textYPos1, paint);
		// The second line's baseline is pushed below the centre by the measured height of text2,
		// so it hangs under the first.
		final int textYPos2 = text2Height + getMeasuredHeight() / 2 + 1;
		canvas.drawText(text2, getMeasuredWidth() / 2, textYPos2, paint);
	}

	private void drawStatusLabel(Canvas canvas) {
		switch (state) {
		case TEMP_CHIUSO :
			drawLabel(canvas, "TEMPOR.", "CHIUSO", Color.YELLOW);
			break;
		case DEF_CHIUSO : 
			drawLabel(canvas, "DEFINIT.", "CHIUSO", Color.GRAY);
			break;
		case IN_APERTURA :
			drawLabel(canvas, "IN", "APERTURA", Color.YELLOW);
			break;
		case IN_COSTRUZIONE :
			drawLabel(canvas, "IN", "COSTRUZ.", Color.YELLOW);
			break;
		case SCIOPERO : 
			drawLabel(canvas, "PROBABILE", "SCIOPERO", Color.RED);
			break;
		case APERTO : 
			// An open station shows no label.
			break;
		default : 
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawStatusLabel(canvas);
	}

	public void setStato(final Stazione.StationStatus status) {
		// A new state asks for a redraw, so the label changes at once.
		if (state != status) {
			state = status;		 
			invalidate();
		}
	}

}
