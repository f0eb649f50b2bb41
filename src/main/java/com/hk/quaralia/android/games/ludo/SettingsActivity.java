/*
 * Shows a full-window GameView with no title bar. After the view is created, it loads the aero
 * font from assets into the shared AppResources typeface.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public class SettingsActivity extends Activity {
    private GameView contentView;
    private Rect boardRect = new Rect();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = new GameView(this);
        setContentView(contentView);
        // Assigned after GameView is constructed, so the view's constructor cannot count on this
        // call having loaded the font.
        AppResources.typeface = Typeface.createFromAsset(getAssets(), "fonts/aero.ttf");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
