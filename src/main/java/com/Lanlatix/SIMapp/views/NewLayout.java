/*
 * RelativeLayout that carries an integer id, set and read through setNewId and getNewId, which is
 * 0 until set.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NewLayout extends RelativeLayout {
	private int newId;

	public NewLayout(Context context) {
		super(context);
	}

	public NewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNewId(int id) {
		newId = id;
	}

	public int getNewId() {
		return newId;
	}
}
