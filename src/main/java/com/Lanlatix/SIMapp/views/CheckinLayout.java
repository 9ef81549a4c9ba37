/*
 * Inflates the given layout into itself. It hides mainMenu whenever it is offered less height than
 * the tallest height it has had, and shows the menu again once that height returns.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Lanlatix.SIMapp.R;

public class CheckinLayout extends RelativeLayout {
	private int largestHeight = 0;
	private LinearLayout bottomMenu;

	public CheckinLayout(Context context, AttributeSet attrs, int Layout) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(Layout, this);
		// The inflated layout must contain mainMenu, or onMeasure fails on null.
		bottomMenu = (LinearLayout) findViewById(R.id.mainMenu);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight is the last laid-out height. For example, after 1200 a proposed 700 hides the
		// menu, and 1200 shows it again.
		largestHeight = Math.max(largestHeight, getHeight());

		if (largestHeight > proposedheight) {
			bottomMenu.setVisibility(GONE);
		}
		else {
			bottomMenu.setVisibility(VISIBLE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
