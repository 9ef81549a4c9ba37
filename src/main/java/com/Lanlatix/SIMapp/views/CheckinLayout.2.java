package com.lanlatix.simapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlatix.simapp.R;

public class CheckinLayout  extends RelativeLayout{
	
	private LinearLayout bottomMenu;
	private int largestHeight;

	/**
	 * layoutRes must contain a LinearLayout with id mainMenu.
	 */
	public CheckinLayout(Context context, AttributeSet attrs, int layoutRes) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutRes, this);
		
		this.bottomMenu = (LinearLayout) this.findViewById(R.id.mainMenu);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the height from the last layout, which is 0 before the first one. The value only
        // grows.
        largestHeight = Math.max(largestHeight, this.getHeight());

        // For example, with largest 1200 and proposed 700, the menu stays hidden until the full
        // height returns.
        if (largestHeight > proposedheight) {
        	bottomMenu.setVisibility(View.GONE);
        } else {
        	bottomMenu.setVisibility(View.VISIBLE);
        }

        // Called after setting visibility so this pass measures the children with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
