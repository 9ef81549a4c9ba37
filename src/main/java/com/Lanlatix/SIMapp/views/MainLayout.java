/*
 * Inflates the given layout into itself. It hides bottom_image whenever it is offered less height
 * than the tallest height it has had, and shows the image again once that height returns.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Lanlatix.SIMapp.R;

public class MainLayout extends RelativeLayout {
	private int largestHeight = 0;
	private ImageView bottomImage;

	public MainLayout(Context context, AttributeSet attrs, int Layout) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(Layout, this);
		// The inflated layout must contain bottom_image, or onMeasure fails on null.
		bottomImage = (ImageView) findViewById(R.id.bottom_image);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight is the last laid-out height. For example, after 1200 a proposed 700 hides the
		// image, and 1200 shows it again.
		largestHeight = Math.max(largestHeight, getHeight());

		if (largestHeight > proposedheight) {
			bottomImage.setVisibility(GONE);
		}
		else {
			bottomImage.setVisibility(VISIBLE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
