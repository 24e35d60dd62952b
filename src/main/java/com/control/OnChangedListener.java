/*
 * Callback interface with a single method that receives a boolean check value.
 */
package com.control;

public interface OnChangedListener {
	public void OnChanged(boolean check);
}
