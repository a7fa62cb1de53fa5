/*
 * Holds two int values that are set once in the constructor and exposed only through getters.
 */
package com.lorlavia.app.ui.charts;

public class IntPair {
	private int first;
	private int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public int getSecond() {
		return second;
	}

	public int getFirst() {
		return first;
	}
}
