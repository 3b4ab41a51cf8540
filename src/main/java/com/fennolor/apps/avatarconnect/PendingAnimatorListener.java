/*
 * When the animation it watches ends, clears the fragment's pendingAnimator so the fragment no
 * longer holds a finished animator; the start callback does nothing.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PendingAnimatorListener extends AnimatorListenerAdapter
{
	AddNewSpeakerFragment fragment;

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		fragment.pendingAnimator = null;
	}
}
