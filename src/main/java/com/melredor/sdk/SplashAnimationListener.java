/*
 * Holds the SplashActivity it was made for and hands it to the static
 * SplashActivity.startGameActivity when the animation ends; start and repeat events are ignored.
 */
package com.melredor.sdk;

import android.view.animation.Animation;

/**
 * When the splash logo's fade-in ends, tries the game activity.
 */
final class SplashAnimationListener
        implements Animation.AnimationListener
{

    final SplashActivity activity;

    SplashAnimationListener(SplashActivity splashActivity)
    {
        activity = splashActivity;
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationEnd(Animation animation)
    {
        SplashActivity.startGameActivity(activity);
    }
}
