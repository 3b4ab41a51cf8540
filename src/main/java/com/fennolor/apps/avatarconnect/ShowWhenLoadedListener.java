package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.view.animation.Animation;

/*
*   Shows the view when an animation ends and the preview cards are loaded.
* */
class ShowWhenLoadedListener implements Animation.AnimationListener {
	public View view = null;

	@Override
	public void onAnimationEnd(Animation animation) {
		// Visibility changes only at animation end. If the cards are not loaded by then, the view
		// keeps its current visibility.
		if (view != null && SbxCardsManager.SbxProfilePreviewCards.loaded) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
