package com.lanlatix.simapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResearchLayout extends RelativeLayout {
	
	/**
	 * Stays 0 until setResearchId is called.
	 */
	private int researchId;
	
	public ResearchLayout(Context context) {
		super(context);
	}

	public ResearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setResearchId(int researchId) {
		this.researchId = researchId;
	}
	
	public int getResearchId() {
		return researchId;
	}

}
