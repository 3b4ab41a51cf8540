package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.view.animation.Animation;

/*
*   Hides the view when an animation ends and the preview cards are not loaded.
* */
class HideWhenUnloadedListener implements Animation.AnimationListener {
	public View view = null;

	@Override
	public void onAnimationEnd(Animation animation) {
		// Hides the view only if the preview cards are still unloaded when the animation ends.
		// Otherwise its visibility is left alone.
		if (view != null && !SbxCardsManager.SbxProfilePreviewCards.loaded) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
