package com.lanlatix.simapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NewLayout extends RelativeLayout {
	
	/**
	 * Stays 0 until setNewId is called.
	 */
	private int newId;
	
	public NewLayout(Context context) {
		super(context);
	}

	public NewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setNewId(int newId) {
		this.newId = newId;
	}
	
	public int getNewId() {
		return newId;
	}

}
