/*
 * Provides an integer preference edited with a seek bar in a dialog. The seek bar runs from 0 to
 * max-min, so progress is shifted by minValue in both directions. Each progress change is clamped,
 * snapped to a multiple of step, offered to the change listener and persisted at once.
 * onSetInitialValue loads either the persisted value or the default, and releasing the thumb calls
 * notifyChanged.
 */
package it.belneza.generic.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import it.belneza.gpl.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Current value in preference units, not seek bar progress.
	 */
	private int value;
	private int step = 1;
	private int maxValue = 100;
	private int minValue = 0;
	private String unitsLeft = "";
	private String unitsRight = "";

	private SeekBar seekBar;
	private TextView valueText;

	private final String logTag = getClass().getName();


	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		setDialogLayoutResource(R.layout.seek_bar_preference);

		// Missing attributes fall back to the defaults given here.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

		this.maxValue = attributes.getInt(R.styleable.SeekBarPreference_max, 100);
		this.minValue = attributes.getInt(R.styleable.SeekBarPreference_min, 0);
		this.unitsLeft = attributes.getString(R.styleable.SeekBarPreference_unitsLeft);
		this.unitsRight = attributes.getString(R.styleable.SeekBarPreference_unitsRight);
		this.step = attributes.getInt(R.styleable.SeekBarPreference_step, 1);

		// The TypedArray is released once all five attributes have been read.
		attributes.recycle();
	}	
	
	

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar = (SeekBar)view.findViewById(R.id.seekBar);
		valueText = (TextView)view.findViewById(R.id.seekBarPrefValue);

		try {
			// With min 10 and max 60 the bar runs from 0 to 50, and a value of 25 shows as
			// progress 15.
			seekBar.setMax(maxValue - minValue);
			seekBar.setOnSeekBarChangeListener(this);

			seekBar.setProgress(value - minValue);
			valueText.setText(String.valueOf(value));

			TextView unitsTV = (TextView)view.findViewById(R.id.seekBarPrefUnitsRight);
			unitsTV.setText(unitsRight);
			unitsTV = (TextView)view.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsTV.setText(unitsLeft);
		} catch (Exception e) {
			Log.e(logTag, "Error updating seek bar preference", e);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Gives 50 when the default attribute holds no integer.
		return ta.getInt(index, 50);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// With min 10 and step 5, progress 13 becomes 23; 23 % 5 is 3, so it rounds to round(4.6)
		// * 5 = 25.
		newValue += minValue;
		if (newValue > maxValue)
			newValue = maxValue;
		else if (newValue < minValue)
			newValue = minValue;
		else if (step != 1 && newValue % step != 0) // no need to take step into account if it's 1
			newValue = Math.round((float) newValue / step) * step; // Only values multiples of step are allowed

		// change rejected, revert to the previous value
		if (!callChangeListener(newValue)){
			// Moves the thumb back to the last accepted value.
			seek.setProgress(value - minValue); 
			return; 
		}

		// change accepted, store it
		value = newValue;
		valueText.setText(String.valueOf(newValue));
		// Written on every accepted move, so the stored value follows the thumb while the dialog
		// is still open.
		persistInt(newValue);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		notifyChanged();	
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue){
		
		if (restore){
			// The current field serves as the fallback when nothing is persisted yet.
			value = getPersistedInt(value);
		}
		else {
			int temp = 0;
			try {
				// A default that is not an Integer is logged and replaced by 0.
				temp = (Integer)defaultValue;
			} catch(Exception ex) {
				Log.e(logTag, "Invalid default value: " + defaultValue.toString());
			}
			persistInt(temp);
			value = temp;
		}
	}

}
