/*
 * Mutable int tally that starts at zero, counts up one at a time, or is set directly.
 */
package com.telmezo;

public class Counter {

	private int value;

	public void increment() {
		value++;
	}

	public void setValue(int newValue){
		this.value = newValue;
	}

	public int getValue() {
		return value;
	}

}
