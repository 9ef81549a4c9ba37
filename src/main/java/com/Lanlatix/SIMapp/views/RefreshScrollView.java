/*
 * Extends ScrollView so that one listener can follow its scrolling. The view passes itself with
 * the new and old offsets, so one listener can tell several of these views apart.
 */
package com.Lanlatix.SIMapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Feed scroll view that reports every scroll change to its listener, if one is set.
 */
public class RefreshScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(RefreshScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Null means no listener. Setting a new listener replaces the old one, and onScrollChanged
	 * checks for null before each call.
	 */
	private ScrollViewListener scrollViewListener = null;

	public RefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void removeScrollViewListener() {
		this.scrollViewListener = null;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The ScrollView handling runs first, so the listener hears of a change that has already
		// been applied.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
