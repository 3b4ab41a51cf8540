/*
 * Animation listener that, when an animation ends, subtracts 150 from flags on the RecentFragment
 * held in its fragment field.
 */
package com.fennolor.apps.avatarconnect;

import android.view.animation.Animation;

class RecentFragmentAnimationListener implements Animation.AnimationListener
{
    RecentFragment fragment;

    @Override
    public void onAnimationEnd(Animation animation)
    {
        fragment.flags -= 150;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

}
