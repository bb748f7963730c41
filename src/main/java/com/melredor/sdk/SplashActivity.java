/*
 * Splash screen that fades its logo in over two seconds and registers SplashAnimationListener for
 * the animation's events. Layout and view ids are looked up by name at runtime. startGameActivity
 * loads the game activity class by name, starts it and finishes the splash.
 */
package com.melredor.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melredor.MLBaseActivity;

public class SplashActivity extends MLBaseActivity {
    // opens the game activity configured by the placeholder class name and closes the splash
    static void startGameActivity(SplashActivity activity) {
        try {
            Class gameActivityClass = Class.forName("{MLSDK_Game_Activity}");
            activity.startActivity(new Intent(activity, gameActivityClass));
            activity.finish();
        } catch (Exception e) {
            // If the class cannot be loaded, the error is only printed and the splash activity
            // stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("ml_splash", "layout", getPackageName()));
        AlphaAnimation showLogo = new AlphaAnimation(0.0f, 1.0f);
        showLogo.setRepeatMode(AlphaAnimation.REVERSE);
        showLogo.setRepeatCount(0);
        showLogo.setDuration(2000);
        ImageView imgLogo = findViewById(getResources().getIdentifier("ml_splash_img", "id", getPackageName()));

        // When no ml_splash_img view exists, the first child of ml_splash_layout is used as the
        // logo, so that child must be an ImageView.
        if(imgLogo == null){
            int resourceId = getResources().getIdentifier("ml_splash_layout", "id", getPackageName());
            RelativeLayout relativeLayout = findViewById(resourceId);
            imgLogo = (ImageView) relativeLayout.getChildAt(0);
        }
        imgLogo.setAnimation(showLogo);
        showLogo.setAnimationListener(new SplashAnimationListener(this));

    }
}
