/*
 * Animator listener that clears the animator field of the RegisteredProductInfoFragment in its
 * fragment field when an animation ends; start does nothing.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RegisteredProductInfoFragmentAnimatorListener extends AnimatorListenerAdapter {
    RegisteredProductInfoFragment fragment;

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.animator = null;
    }
}
