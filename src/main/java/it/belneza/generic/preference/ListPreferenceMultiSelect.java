/*
 * Provides a multi-choice list preference that stores the chosen entry values as one string,
 * joined by the separator "','". Each time the dialog is built, the checked array is rebuilt from
 * the stored value. The click listener keeps entry 0 apart from the others: checking entry 0
 * clears every other entry, and unchecking the last of the others checks entry 0 again. On a
 * positive close, the checked values are joined and stored only if the change listener accepts
 * them.
 */
package it.belneza.generic.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListPreferenceMultiSelect extends ListPreference {

	/**
	 * Selection state shared by the dialog builder, the click listener and onDialogClosed; its
	 * index j matches entry j.
	 */
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Made in code with a context alone, the entries come later through setEntries.
		checked = new boolean[getEntries() == null ? 0 : getEntries().length];
	}
	
	/**
	 * Marks as checked the entries whose values appear in the current value,
	 * a string containing entries separated by "','"
	 */
	private void syncCheckedFromValue() {
		// Each split value is trimmed and matched against the entry values; a value with no
		// matching entry is skipped.
		final CharSequence[] entryValues = getEntryValues();
		final String[] splitValues = splitValues(getValue());
		
		if (splitValues != null) {
			for (int i = 0; i < splitValues.length; i++) {
				String val = splitValues[i].trim();
				for (int j = 0; j < entryValues.length; j++) {
						if (entryValues[j].equals(val)) {
							checked[j] = true;
							break;
						}
					
				}
			}
		} else {
			// all were selected
			checked[0] = true;
		}
	}

	/**
	 * Split a string containing entries separated by "','"
	 * @return the entries, or null for an empty or missing string
	 */
	public static String[] splitValues(CharSequence s) {
		// Splits on the literal three-character separator, so a value of "a','b" gives ["a", "b"].
		return s == null || "".equals(s) ? null : ((String) s).split("','");
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < entryValues.length; i++) {
				if (checked[i]) {
					// If entries x and z are checked, this builds "x','z','", and the trim below
					// turns it into "x','z".
					value.append(entryValues[i]).append("','");
				}
			}

			// The listener receives the value as it is stored, without the trailing separator.
			String val = value.toString();
			// When nothing is checked, the stored value is the empty string, which splitValues
			// later maps to null, so entry 0 is checked.
			if (val.length() > 0) {
				val = val.substring(0, val.length()
						- "','".length());
			}
			if (callChangeListener(val)) {
				setValue(val);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// A fresh array for each dialog, so the builder and the listener write to the same array.
		checked = new boolean[entries.length];

		syncCheckedFromValue();

		builder.setMultiChoiceItems(entries, checked,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which, boolean val) {

						if (which == 0 && val) {
							ListView listView = ((AlertDialog) dialog)
									.getListView();

							// Clears rows 1 to count-1 in both the visible list and the backing
							// array, so they stay in step.
							for (int i=1; i < listView.getCount(); i++) {
								listView.setItemChecked(i, false);
								checked[i] = false;
							}
						} else {
							checked[which] = val;
							if (val == false) {
								boolean all_were_false = true;
								// Starts at 1 so that entry 0 itself does not count as another
								// selection.
								for (int i = 1; i < checked.length; i++) {
									if (checked[i] == true) {
										all_were_false = false;
										break;
									}
								}
								if (all_were_false) {
									((AlertDialog) dialog).getListView()
										.setItemChecked(0, true);
									checked[0] = true;
								}
							} else {
								((AlertDialog) dialog).getListView()
										.setItemChecked(0, false);
								checked[0] = false;
							}
						}

					}
				});

	}
	
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// Resized here because the array must match the entry count when entries are replaced
		// after construction.
		checked = new boolean[entries.length];
	}
	
}
