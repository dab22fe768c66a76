package it.belneza.generic;

import it.belneza.gpl.R;

/**
 * Attribute arrays for obtainStyledAttributes. Each array lists its attributes in ascending id
 * order, which is the order they are declared in res/values/attrs.xml.
 */
public class StyleableAttrs {
	public static class Attrs {
		/** 0 step, 1 max, 2 min, 3 unitsLeft, 4 unitsRight. */
		public static final int[] SeekBarPreference = {
				R.attr.step, R.attr.max, R.attr.min, R.attr.unitsLeft, R.attr.unitsRight
		};
	}
}
