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
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and views are looked up by name at run time, so ml_splash must exist in the app's
        // resources.
        setContentView(getResources().getIdentifier("ml_splash", "layout", getPackageName()));
        // Fades in from 0 to 1 over 2000 ms, once; SplashAnimationListener handles the end.
        AlphaAnimation showLog = new AlphaAnimation(0.0f, 1.0f);
        showLog.setRepeatMode(AlphaAnimation.REVERSE);
        showLog.setRepeatCount(0);
        showLog.setDuration(2000);
        ImageView imgLog = (ImageView) findViewById(getResources().getIdentifier("ml_splash_img", "id", getPackageName()));

        // Without ml_splash_img, the first child of ml_splash_layout is used and must be an
        // ImageView.
        if(imgLog == null){
            int resourceId = getResources().getIdentifier("ml_splash_layout", "id", getPackageName());
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(resourceId);
            imgLog = (ImageView) relativeLayout.getChildAt(0);
        }
        imgLog.setAnimation(showLog);
        showLog.setAnimationListener((new SplashAnimationListener(this)));

    }
}
