package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager that can sit inside another scrolling view. In child mode it keeps the touches it
 * gets, so that its parents do not take a swipe between its pages away from it.
 */
public class ViewPagerChild extends ViewPager {

	private boolean childMode = false;

	public ViewPagerChild(Context context) {
		super(context);
	}

	public ViewPagerChild(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildMode(boolean childMode) {
		this.childMode = childMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (childMode && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(event);
	}
}
