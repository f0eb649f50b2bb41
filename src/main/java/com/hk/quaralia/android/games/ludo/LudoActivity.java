/*
 * Runs a Ludo game screen. onCreate loads this game type's stored settings, builds the tinted
 * token overlay, the quit dialog, the board layout and an optional ad banner. prepareBoard, a
 * static helper that receives the activity, picks the theme, loads or creates the background and
 * builds the GameBoardView, caching its bitmaps in bitmapCache. Static setters let other classes
 * flip the loading and loaded flags, and boardLoaded gates the back key. Pause and resume stop and
 * restart drawing and sound. returnToTitle and onDestroy release music and bitmaps through
 * releaseAll.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.hk.quaralia.android.games.ludo.services.AdBannerView;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.json.JSONObject;

public class LudoActivity extends Activity
{

    /**
     * Public and static, so cached bitmaps outlive any one activity. prepareBoard stores the board
     * bitmap under bg, and also the raw background under bg2 when useBackground is false.
     * Hashtable synchronizes each call and rejects null values.
     */
    public static volatile Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
    private AdView adView;
    private String adUnitID;
    Paint fillPaint;
    int frameCounter;
    long startTime;
    TextPaint textPaint;
    Rect bgRect;
    Rect bgBounds;
    Rect boardRect;
    Rect bgSourceRect;
    Rect bgScreenRect;
    Rect rect;
    Rect stripSourceRect;
    Rect stripScreenRect;
    int gameType;
    Dialog quitDialog;
    GameBoardView gameView;
    private LudoBoardView gameLayout;
    boolean useBackground;
    /**
     * Volatile, so a write from one thread is seen by other threads without locking.
     */
    volatile boolean loadingStarted;
    volatile boolean boardLoaded;
    Handler handler;
    /**
     * Set by returnToTitle only when gameType is 0 and the app is not exiting. releaseAll then
     * leaves the music playing, and the flag is passed to the title screen as an extra.
     */
    boolean returnFromGame;
    /**
     * True when the launching intent asks for a restore. prepareBoard then loads the saved game,
     * and onCreate takes the ad and unlock flags from the stored settings.
     */
    boolean restoredGame;
    Bitmap background;

    /**
     * Rects are allocated up front. bgRect and bgBounds stay null until prepareBoard runs.
     */
    public LudoActivity()
    {

        boardRect = new Rect();
        bgSourceRect = new Rect();
        bgScreenRect = new Rect();
        rect = new Rect();
        stripSourceRect = new Rect();
        stripScreenRect = new Rect();
        gameView = null;
        gameLayout = null;
        useBackground = true;
        loadingStarted = false;
        boardLoaded = false;
        // Created while the activity is constructed, so it posts to that thread's looper, which
        // for an activity is the main thread.
        handler = new Handler();
        returnFromGame = false;
        restoredGame = false;
        background = null;
    }

    /**
     * Music is stopped only when not returning to the title screen, but the board bitmaps are
     * always recycled. gameLayout must therefore already exist, which onCreate guarantees.
     */
    private void releaseAll()
    {
        if (!returnFromGame)
        {
            AppResources.SoundPlayer.playMusic(-1);
            AppResources.SoundPlayer.setMusicEnabled(false);
        }
        gameLayout.recycleBitmaps();
    }

    static void setLoadingStarted(LudoActivity activity)
    {
        activity.loadingStarted = true;
    }

    // Loads the board background and creates the board view for the current game
    static void prepareBoard(LudoActivity activity)
    {
        // The theme defaults to the current settings. A restored game's own theme replaces it, and
        // gameType 0 replaces both with the profile-based theme.
        int theme = AppResources.PlayerSlot.themeId;
        Game savedGame;
        if (activity.restoredGame)
        {
            // Loads the saved game for this game type. A null result keeps the default theme and
            // gives the view no saved game.
            savedGame = (Game)GameStore.loadGame(activity, activity.gameType);
            if (savedGame != null)
                theme = savedGame.settings.themeId;
        } else
        {
            savedGame = null;
        }
        if (activity.gameType == 0)
        {
            Profile profile = new Profile();
            GameStore.loadPanel(activity, profile, true);
            // Theme index is the profile score divided by 16, made non-negative. For example,
            // score 40 gives 40/16 = 2, and score -40 gives abs(-2) = 2.
            theme = Math.abs(profile.score / 16);
        }
        // Tries the theme's image first. If that returns null it falls back to the item-0 trophy
        // image, and finally to a generated plain bitmap.
        activity.background = AppResources.loadBitmap(activity, null, theme, -1);
        if (activity.background == null)
            activity.background = AppResources.loadBitmap(activity, null, GameConstants.ITEM_0.trophyId, -1);
        // A theme whose name is hidden has no board image either: the board is drawn on a plain
        // square one in the board's own fill.
        if (activity.background == null)
        {
            // Side is the larger board dimension: a 720 by 600 boardRect gives 720. boardRect must
            // already have a size, because a zero side makes createBitmap throw.
            int side = Math.max(activity.boardRect.width(), activity.boardRect.height());
            // RGB_565 has no alpha and uses two bytes per pixel, which is enough for an opaque
            // fill.
            activity.background = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
            activity.background.eraseColor(-8215602);
        }
        // With useBackground, the view draws on the loaded background inside boardRect. Without
        // it, the view gets no background and the bitmap is kept only in the cache as bg2.
        if (activity.useBackground)
        {
            activity.gameView = new GameBoardView(activity, activity.handler, activity.background,
                    activity.boardRect, savedGame, activity.gameType, theme);
        } else
        {
            activity.gameView = new GameBoardView(activity, activity.handler, savedGame, activity.gameType, theme);
            bitmapCache.put("bg2", activity.background);
        }
        // getBoardBitmap must not return null, since Hashtable rejects null values. The cached
        // bitmap is read back to set bgBounds to its full size.
        bitmapCache.put("bg", activity.gameView.getBoardBitmap());
        Bitmap bitmap = (Bitmap)bitmapCache.get("bg");
        activity.bgBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // bgRect starts as an empty rectangle.
        activity.bgRect = new Rect();
    }

    static void setBoardLoaded(LudoActivity activity)
    {
        activity.boardLoaded = true;
    }

    static void clearBackground(LudoActivity activity)
    {
        activity.background = null;
    }

    public final boolean isZooming()
    {
        // Delegates to the board layout, so it is valid only after onCreate has created
        // gameLayout.
        return gameLayout.isZooming();
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing until boardLoaded is set; input is locked before the dialog is
        // posted.
        if (boardLoaded)
        {
            gameView.setInputLocked(true);
            // The dialog is shown from a runnable posted to handler, so it opens after the current
            // key event finishes.
            handler.post(new ShowDialogThread(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // Only forwards to the superclass. No view or board state is rebuilt here.
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // STREAM_MUSIC makes the volume keys change game audio. Window features must be
        // requested before setContentView at the end of this method.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // AppResources must be initialized before its typeface, density scale and flags are read
        // below.
        AppResources.init(this);
        if (Settings2.fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fillPaint = new Paint();
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        fillPaint.setColor(Color.argb(255, 75, 131, 180));
        textPaint = new TextPaint();
        textPaint.setTypeface(AppResources.typeface);
        // Text size, shadow radius and stroke width all scale with screen density. At
        // DENSITY_SCALE 2.0, for example, text is 72 px and the shadow radius is 10 px.
        textPaint.setTextSize(36F * AppResources.DENSITY_SCALE);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(5F * AppResources.DENSITY_SCALE, 1.0F, 1.0F, 0xff000000);
        textPaint.setStrokeWidth(5F * AppResources.DENSITY_SCALE);
        // -1 is the ARGB int for opaque white.
        textPaint.setColor(-1);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        Bundle extras = getIntent().getExtras();
        // gameType selects the stored settings entry and the saved game. Type 2, for example,
        // reads the key settings_2.
        gameType = extras.getInt("game_type", 0);
        try
        {
            // This game type's settings are stored encrypted as JSON. They are decrypted, parsed
            // and applied to PlayerSlot.
            Settings2.fromJson(new JSONObject(AesCipher.decrypt(GameStore.getLookup(this, (new StringBuilder("settings_")).append(gameType).toString(), ""))), AppResources.PlayerSlot);
        }
        catch (Exception e)
        {
            // Any exception while reading, decrypting or parsing replaces PlayerSlot with a new
            // Settings2.
            AppResources.PlayerSlot = new Settings2();
        }
        if (extras != null && extras.getBoolean("is_restore", false))
        {
            restoredGame = true;
            // A restored game takes its ad and unlock flags from the stored settings instead of
            // the current values.
            AppResources.showAds = AppResources.PlayerSlot.showHints;
            AppResources.UNLOCKED = AppResources.PlayerSlot.autoPlay;
        }
        // The tinted overlay is built once and rebuilt only if it is missing or its bitmap has
        // been recycled.
        if (AppResources.overlayBitmap == null || AppResources.overlayBitmap.isRecycled())
        {
            Bitmap bitmap;
            Bitmap bitmap1;
            int i;
            // A restored game tints with home color 0. Otherwise the first player's index picks
            // the color from HOME_COLORS.
            if (restoredGame)
                i = 0;
            else
                i = AppResources.PlayerSlot.playerIndex[0];
            bitmap = AppResources.loadAssetBitmap(this, "images/tokens/themes/default/token1_b_r.png");
            bitmap1 = AppResources.loadAssetBitmap(this, "images/tokens/themes/default/token1.png");
            AppResources.overlayBitmap = AppResources.tintBitmap(bitmap, bitmap1, GameBoardView.HOME_COLORS[i]);
            // The two source bitmaps are needed only for tinting and are recycled right away to
            // free memory.
            bitmap.recycle();
            bitmap1.recycle();
        }
        // The OK button, the Cancel button and the cancel event each get a listener that holds
        // this activity, and the save-progress checkbox block is made visible.
        quitDialog = new Dialog(this, R.style.Theme_SlideInDialog);
        LayoutInflater layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
        LinearLayout linearlayout = (LinearLayout)layoutinflater.inflate(R.layout.confirm_dialog, null);
        quitDialog.setContentView(linearlayout);
        TextView textview = (TextView)linearlayout.findViewById(R.id.txt_question);
        textview.setTypeface(AppResources.typeface);
        textview.setTextSize(16F);
        textview.setTextColor(-1);
        textview.setText("Are you sure you want to quit?");
        CheckBox checkbox = (CheckBox)linearlayout.findViewById(R.id.checkbox_save);
        checkbox.setTypeface(AppResources.typeface);
        checkbox.setText("Save current game progress.");
        ((LinearLayout)linearlayout.findViewById(R.id.checkbox_block)).setVisibility(View.VISIBLE);
        ((Button)linearlayout.findViewById(R.id.btn_ok)).setOnClickListener(new OpenDialogClickListener(this));
        ((Button)quitDialog.findViewById(R.id.btn_cancel)).setOnClickListener(new CancelDialogClickListener(this));
        quitDialog.setOnCancelListener(new CancelDialogListener(this));
        WindowManager.LayoutParams layoutparams = quitDialog.getWindow().getAttributes();
        // Darkens the screen behind the dialog by 40 percent.
        layoutparams.dimAmount = 0.4F;
        quitDialog.getWindow().setAttributes(layoutparams);
        // The board layout goes into the view_block of the inflated main layout. releaseAll,
        // onPause, onResume and isZooming all rely on it existing.
        gameLayout = new LudoBoardView(this, this);
        RelativeLayout relativelayout = (RelativeLayout)layoutinflater.inflate(R.layout.main, null);
        ((LinearLayout)relativelayout.findViewById(R.id.view_block)).addView(gameLayout);
        try
        {
            // If decryption throws, a Base64 fallback is decoded instead. If that also fails,
            // adUnitID stays null.
            adUnitID = AesCipher.decrypt("E/lZfvAdj5rxUnfypeo4KQ==");
        }
        catch (Exception exception)
        {
            try
            {
                adUnitID = new String(Base64.decode("YTE1MTgxODE1NjViZTAx"), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }   
        }
        // With ads on, an AdView is built, given adUnitID and an AdBannerView listener, and added
        // to the banner slot before loading. With ads off, the slot is hidden and bannerHeight is
        // set to 0.
        if (AppResources.showAds)
        {
            adView = new AdView(this);
            adView.b(adUnitID);
            adView.a(com.google.android.gms.ads.d.K);
            adView.a(new AdBannerView(this));
            ((LinearLayout)relativelayout.findViewById(R.id.banner_layout)).addView(adView);
            adView.a((new com.google.android.gms.ads.c()).a("525C05EE9106318BB6B42C2492E5F1D3").i());
        } else
        {
            ((LinearLayout)relativelayout.findViewById(R.id.banner_layout)).setVisibility(View.GONE);
            AppResources.bannerHeight = 0;
        }
        setContentView(relativelayout);
    }

    @Override
    public void onDestroy()
    {
        // Music and bitmaps are released before the superclass finishes destroying the activity.
        releaseAll();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Drawing stops and all audio is muted while the screen is hidden. onResume restores them.
        gameLayout.drawThread.setPaused(true);
        AppResources.SoundPlayer.setMusicEnabled(false);
        AppResources.SoundPlayer.setSoundEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        gameLayout.drawThread.setPaused(false);
        // On resume, music and sound follow the global off switches, so the player's choice
        // survives a pause.
        AppResources.SoundPlayer.setMusicEnabled(!Settings2.musicOff);
        AppResources.SoundPlayer.setSoundEnabled(!Settings2.soundOff);
        super.onResume();
    }

    /**
     * exitApp true calls closeGame and starts no title screen. false calls exitToTitle and
     * launches LudoTitleActivity.
     */
    public final void returnToTitle(boolean exitApp)
    {
        if (exitApp)
            gameView.closeGame();
        else
            gameView.exitToTitle();
        Intent intent = new Intent(this, LudoTitleActivity.class);
        // Only a normal return from gameType 0 is flagged, and the same flag tells releaseAll to
        // keep the music on.
        if (gameType == 0 && !exitApp)
        {
            returnFromGame = true;
            intent.putExtra("is_return_from_game", returnFromGame);
        }
        ActivityManager activitymanager = (ActivityManager)getSystemService("activity");
        ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
        activitymanager.getMemoryInfo(memoryinfo);
        // Below 100 MB of free memory the process is ended instead of only finishing the activity
        boolean lowMemory;
        // availMem is in bytes, and two divisions by 1024 give megabytes. For example, 80 MB
        // available sets lowMemory to true.
        if (memoryinfo.availMem / 1024L / 1024L < 100L)
            lowMemory = true;
        else
            lowMemory = false;
        // In low memory, finish comes before releasing and launching, and System.exit then ends
        // the process. Otherwise finish comes last, after the transition override.
        if (lowMemory)
            finish();
        // Runs after returnFromGame is set, so a normal return keeps the music playing.
        releaseAll();
        if (!exitApp)
            startActivity(intent);
        if (lowMemory)
            System.exit(0);
        // Zero enter and exit animations make the switch to the title screen instant.
        overridePendingTransition(0, 0);
        if (!lowMemory)
            finish();
    }


}
