package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout view that provides optional disabling click event
 */
public class ClickableFrameLayout extends FrameLayout {
	private boolean mIsClickEnabled = false;

	public ClickableFrameLayout(Context context) {
		super(context);
	}

	public ClickableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Enables/Disables click event.
	 * 
	 * If click is disabled, it is passed to other child that can be catched.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		mIsClickEnabled = clickable;
	}

	/**
	 * It catches click event if mIsClickEnabled is true.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mIsClickEnabled) {
			return true;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}
}
