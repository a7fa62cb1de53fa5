/*
 * Bar entry that carries an extra public, mutable index field alongside x and y.
 */
package com.lorlavia.app.ui.charts;

import com.github.mikephil.charting.data.BarEntry;

public class MyBarEntry extends BarEntry {

	public int index;

	public MyBarEntry(float x, float y) {
		super(x, y);
	}
}
