package com.talnezo.battery;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending id order as res/values/attrs.xml
 * declares them.
 */
public final class Styleable {
	/** 0 minimum, 1 maximum, 2 text format, 3 dialog message */
	public static final int[] SeekBarPreference = { R.attr.minValue, R.attr.maxValue, R.attr.textFormat,
			R.attr.dialogMessage };
	/** 0 summary format, 1 zero summary */
	public static final int[] SummaryFormat = { R.attr.summaryFormat, R.attr.zeroSummary };
}
