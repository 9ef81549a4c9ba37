/*
 * RelativeLayout that carries a research id, set and read through setResearchId and getResearchId,
 * which is 0 until set.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResearchLayout extends RelativeLayout {
	private int researchId;

	public ResearchLayout(Context context) {
		super(context);
	}

	public ResearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResearchId(int id) {
		researchId = id;
	}

	public int getResearchId() {
		return researchId;
	}
}
