/*
 * Shows the splash screen. onCreate initializes AppResources, forces ads on, applies full screen
 * when Settings2 asks for it and shows a SplashView. It then posts LaunchTitleRunnable to run two
 * seconds later on the main thread, since the Handler is created there.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public class SplashActivity extends Activity {
    private SplashView splashView;
    Paint paint;
    int viewWidth = 0;
    int viewHeight = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppResources.init(this);
        // Ads are switched on at each launch. A restored game in LudoActivity later replaces this
        // with its stored value.
        AppResources.showAds = true;
        if (Settings2.fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        splashView = new SplashView(this, this);
        setContentView(splashView);
        (new Handler()).postDelayed(new LaunchTitleRunnable(this), 2000L);
    }
}
