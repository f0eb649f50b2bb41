/*
 * Runs the title screen: onCreate restores saved remote tracker data when its stored version and
 * checksum record matches, sets up billing, the window and the LudoTitleView, and builds the
 * app-state and games clients. loadAssets loads background images and creates three tinted
 * PlayerPiece tokens, a UfoSprite and the PulsePiece buttons. The layout methods place waypoint
 * rings and queue token moves, and onMoveEnd queues the next run whenever a token stops, so the
 * trails keep looping. The client callbacks merge scores and tracker data held in AppResources and
 * update the connection status of a LudoBoardView screen. Billing callbacks go on to the current
 * screen, back presses close menus or ask to quit, and finish stores the settings flags.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;
import com.google.android.gms.games.a.e;
import com.hk.quaralia.android.games.ludo.billing.BillingManager;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Packer;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.model.Unpacker;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.piece.UfoSprite;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.piece.PulsePiece;
import com.hk.quaralia.android.games.ludo.board2.Board;
import com.hk.quaralia.android.games.ludo.board2.BoardView;
import com.hk.quaralia.android.games.ludo.board2.LudoBoardView;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.Base64;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The title screen for the game.
 */
public class LudoTitleActivity extends Activity implements com.google.android.gms.a.l, com.google.android.gms.a.m,
        c, d, e, PurchaseCallback, PieceListener {

	/** The image cache for the whole package. */
	public static volatile Hashtable bitmapCache = new Hashtable();

    /** The game view containing everything in the title screen. */
    LudoTitleView gameView;
    
    /** The origin of the title image on the screen. */
    Rect layoutOrigin = new Rect();

    /** The screen currently shown. */
    Board currentScreen;
    
    /** Whether started on return from a game. */
    private boolean returnFromGame;
    
    int ufoTapCount;
    
    /**
     * Slot number used to build the settings_ key that onBackPressed writes; resumeGameScreen
     * resets it to 0.
     */
    int settingsSlot;
    
    /** Bounds of the screen and of the background images. */
    Rect screenRect, titleRect, cloud1Rect, cloud2Rect, cityRect;
    Rect spareRect1 = new Rect();
    Rect spareRect2 = new Rect();
    Rect spareRect3 = new Rect();

    int frameCounter;
    long lastUpdateTime;

    /** The animated sprites. */
    Vector tokenSprites = new Vector();
    /** The animating UFO. */
    UfoSprite ufo;
    /** The waypoints for the token trails on top . */
    Vector topWaypoints = new Vector();
    /** The waypoints of the token trail on the bottom. */
    Vector bottomWaypoints = new Vector();
    /** The waypoints of the token trail around the title. */
    Vector titleWaypoints = new Vector();

    /**
     * Built in loadAssets as an anti-aliased, centred text paint at 24 density-scaled pixels with
     * a drop shadow.
     */
    TextPaint textPaint;
    Paint skyPaint = new Paint();
    Paint groundPaint = new Paint ();
    Path skyPath = new Path();
    Path groundPath = new Path ();
    /**
     * One Paint shared by the tokens, the UFO and every button; loadAssets gives it the app
     * typeface, centred alignment and a 46 density-scaled text size.
     */
    Paint tokenPaint = new Paint();
    
    /** The token sprites. */
    PlayerPiece[] tokens = new PlayerPiece[4];
    
    /** Can roll tokens. */
    boolean canRollTokens = true;
    
    /* The main menu buttons. */
    PulsePiece playButton = null, rulesButton = null, multiplayButton = null, configButton = null, soundButton = null,
            musicButton = null, infoButton = null, fullScreenButton = null;

    /**
     * Holds the eight menu buttons in the order loadAssets adds them; onBackPressed walks this
     * list to clear pressed and touched state.
     */
    Vector buttons = new Vector();
    
    /**
     * Set to true by prepareTokenTheme just before the game launch is posted.
     */
    boolean tokenThemeSet = false;
    
    private boolean unusedFlag = false;
    
    private int stateCounter = 0;
    /**
     * 255 on a normal start; onCreate sets 0 when returning from a game, and onBackPressed treats
     * 0 as the slid-out state and puts it back to 255.
     */
    int fadeAlpha = 255;
    /**
     * Set by resumeGameScreen and markAwaitingGameReturn, cleared when back slides the screen in
     * again.
     */
    boolean awaitingGameReturn = false;
    
    Rect dirtyRect = new Rect();
    
    /**
     * Created with the activity, so posted runnables (cleanup in finish, game start in
     * prepareTokenTheme) run on that thread after the posting method returns.
     */
    Handler handler = new Handler();
    
    /**
     * Built on the first back press that reaches the quit question, then reused.
     */
    Dialog quitDialog = null;
    
    Dialog restoreDialog = null;

    /** Lays out the waypoints of the top trail and sends the first token along it. */
    static void layoutTopPath(LudoTitleActivity activity) {
        float scale;
        // Unlike loadAssets, which caps its height ratio at 1, any height other than 1100 rescales
        // here: a 2200-pixel screen gives 2.0 and a 550-pixel one gives 0.5. The off-screen
        // margins of 150 pixels scale with it, e.g. -75 and width+75 at 0.5.
        if (activity.screenRect.height() != 1100) {
            scale = activity.screenRect.height() / 1100.0F;
        } else {
            scale = 1.0F;
        }
        ((PieceRing) activity.topWaypoints.elementAt(0)).setPosition((int) (-150.0F * scale), 460);
        ((PieceRing) activity.topWaypoints.elementAt(1)).setPosition(activity.screenRect.width() / 3, 480);
        ((PieceRing) activity.topWaypoints.elementAt(2)).setPosition(activity.screenRect.width() / 3 * 2, 440);
        ((PieceRing) activity.topWaypoints.elementAt(3)).setPosition(activity.screenRect.width() + (int) (150.0F * scale), 460);
        activity.screenRect.height();
        Math.max(activity.cityRect.height(), activity.screenRect.height() / 2);
        // Only y is scaled here; x values already came from the screen width or the scaled margin.
        // At scale 0.5, ring 1 moves from y 480 to 240.
        for (int i = 0; i < activity.topWaypoints.size(); i++) {
            PieceRing ring = (PieceRing) activity.topWaypoints.elementAt(i);
            ring.setPosition(ring.getOffsetX(), (int) (ring.getOffsetY() * scale));
        }
        ((PieceRing) activity.topWaypoints.elementAt(0))
                .setPosition(((PieceRing) activity.topWaypoints.elementAt(0)).getOffsetX(), ((PieceRing) activity.topWaypoints.elementAt(0)).getOffsetY() - 20);
        ((PieceRing) activity.topWaypoints.elementAt(2))
                .setPosition(((PieceRing) activity.topWaypoints.elementAt(2)).getOffsetX(), ((PieceRing) activity.topWaypoints.elementAt(2)).getOffsetY() - 40);
        ((PieceRing) activity.topWaypoints.elementAt(3))
                .setPosition(((PieceRing) activity.topWaypoints.elementAt(3)).getOffsetX(), ((PieceRing) activity.topWaypoints.elementAt(3)).getOffsetY() - 20);
        // The lifts of 20, 40 and 20 pixels above come after scaling, so they are not scaled: at
        // 0.5 ring 0 ends at 460*0.5-20 = 210. The token's recorded rings and queued steps are
        // cleared first, so no earlier run is mixed into this one.
        activity.tokens[0].getRings().clear();
        activity.tokens[0].getPendingSteps().clear();
        activity.tokens[0].markMoving();
        // Steps go through rings 1, 2 and 3 only; the token is placed on ring 0 directly below.
        // Ring 3 is recorded as the end, and onMoveEnd compares the token's final position with
        // ring 3 to choose the way back.
        Vector m_ = new Vector();
        m_.add((PieceRing) activity.topWaypoints.elementAt(1));
        m_.add((PieceRing) activity.topWaypoints.elementAt(2));
        m_.add((PieceRing) activity.topWaypoints.elementAt(3));
        activity.tokens[0].getRings().add((PieceRing) activity.topWaypoints.elementAt(3));
        activity.tokens[0].setPosition(((PieceRing) activity.topWaypoints.elementAt(0)).getOffsetX(), ((PieceRing) activity.topWaypoints.elementAt(0)).getOffsetY());
        AppResources.scheduleMoves(activity.tokens[0], m_, activity.tokens[0].getPendingSteps());
    }

    /** Lays out the waypoints of the bottom trail and sends the second token along it. */
    static void layoutBottomPath(LudoTitleActivity activity) {
        // Same ratio rule as layoutTopPath, but the 200-pixel off-screen margins are fixed and not
        // scaled.
        float scale = activity.screenRect.height() != 1100 ? activity.screenRect.height() / 1100.0F : 1.0F;
        ((PieceRing) activity.bottomWaypoints.elementAt(0)).setPosition(activity.screenRect.width() + 200, 340);
        ((PieceRing) activity.bottomWaypoints.elementAt(1)).setPosition(activity.screenRect.width() / 3 * 2, 300);
        ((PieceRing) activity.bottomWaypoints.elementAt(2)).setPosition(activity.screenRect.width() / 3, 310);
        ((PieceRing) activity.bottomWaypoints.elementAt(3)).setPosition(-200, 340);
        // Only y is scaled: a 825-pixel screen gives 0.75, so ring 0 goes from y 340 to 255.
        for (int i = 0; i < activity.bottomWaypoints.size(); i++) {
            PieceRing ring = (PieceRing) activity.bottomWaypoints.elementAt(i);
            ring.setPosition(ring.getOffsetX(), (int) (ring.getOffsetY() * scale));
        }
        // The token is reset and placed on ring 0, beyond the right edge, then queued through
        // rings 1 to 3, so this trail runs right to left.
        activity.tokens[1].getRings().clear();
        activity.tokens[1].getPendingSteps().clear();
        activity.tokens[1].markMoving();
        Vector m_ = new Vector();
        m_.add((PieceRing) activity.bottomWaypoints.elementAt(1));
        m_.add((PieceRing) activity.bottomWaypoints.elementAt(2));
        m_.add((PieceRing) activity.bottomWaypoints.elementAt(3));
        activity.tokens[1].getRings().add((PieceRing) activity.bottomWaypoints.elementAt(3));
        activity.tokens[1].setPosition(((PieceRing) activity.bottomWaypoints.elementAt(0)).getOffsetX(), ((PieceRing) activity.bottomWaypoints.elementAt(0)).getOffsetY());
        AppResources.scheduleMoves(activity.tokens[1], m_, activity.tokens[1].getPendingSteps());
    }
    
    /** Convert from image coordinates to screen coordinates. */
    private int toScreenX (int x, float scale){
        // Shifts the title-image x by 60, scales it, then adds the title's left origin; x 490 at
        // scale 0.5 with left 20 gives (490-60)*0.5+20 = 235.
        return (int) ((x - 60)  * scale) + layoutOrigin.left;
    }

    /**
     * Screen x of title-image point 490 for the given scale.
     */
    static int titleAnchorX(LudoTitleActivity activity, float scale) {
        return activity.toScreenX(490, scale);
    }

    final int toScreenY (int y, float scale){
        // Same for y with a 160 shift; y 326 at scale 0.5 gives 83 plus layoutOrigin.top.
        return (int) ((y - 160) * scale) + layoutOrigin.top;	
    }

    /**
     * Screen y of title-image point 326 for the given scale.
     */
    static int titleAnchorY(LudoTitleActivity activity, float scale) {
        return activity.toScreenY(326, scale);
    }

    /**
     * Cleared here and set back to true in onMoveEnd when the title token finishes its loop.
     */
    static void disableTokenRolling(LudoTitleActivity activity) {
        activity.canRollTokens = false;
    }

   /** Lays out the trail around the title and sends the big token along it. */
   final void layoutTitlePath (){
	    // Needs loadAssets to have cached the title bitmap first. The scale is the title width
	    // over 600, so a 900-pixel-wide title gives 1.5 and every title-image coordinate below is
	    // multiplied by it.
	    Bitmap bmo = (Bitmap) LudoTitleActivity.bitmapCache.get ("title");
	    /** Convert title image coordinates to screen coordinates. */
	    final float scale = bmo.getWidth() / 600.0F;
        // Points in title-image coordinates tracing a loop around the title; the last one, (90,
        // 230), equals the value given to waypoint 3 below, where the token ends up.
        Vector m_ = new Vector ();
        m_.add (new Point (644, 217));
        m_.add (new Point (647, 186));
        m_.add (new Point (635, 157));
        m_.add (new Point (614, 131));
        m_.add (new Point (587, 115));
        m_.add (new Point (555, 102));
        m_.add (new Point (524, 100));
        m_.add (new Point (492, 103));
        m_.add (new Point (459, 115));
        m_.add (new Point (436, 137));
        m_.add (new Point (410, 156));
        m_.add (new Point (387, 177));
        m_.add (new Point (361, 196));
        m_.add (new Point (328, 202));
        m_.add (new Point (297, 202));
        m_.add (new Point (267, 189));
        m_.add (new Point (242, 170));
        m_.add (new Point (213, 156));
        m_.add (new Point (183, 148));
        m_.add (new Point (152, 148));
        m_.add (new Point (122, 158));
        m_.add (new Point (100, 182));
        m_.add (new Point (80, 208));
        m_.add (new Point (73, 240));
        m_.add (new Point (65, 272));
        m_.add (new Point (63, 305));
        m_.add (new Point (74, 335));
        m_.add (new Point (83, 365));
        m_.add (new Point (98, 395));
        m_.add (new Point (122, 418));
        m_.add (new Point (145, 441));
        m_.add (new Point (175, 456));
        m_.add (new Point (205, 467));
        m_.add (new Point (236, 476));
        m_.add (new Point (268, 483));
        m_.add (new Point (301, 486));
        m_.add (new Point (332, 485));
        m_.add (new Point (361, 473));
        m_.add (new Point (389, 459));
        m_.add (new Point (416, 442));
        m_.add (new Point (445, 430));
        m_.add (new Point (476, 427));
        m_.add (new Point (507, 424));
        m_.add (new Point (539, 422));
        m_.add (new Point (569, 412));
        m_.add (new Point (593, 391));
        m_.add (new Point (615, 368));
        m_.add (new Point (635, 343));
        m_.add (new Point (643, 313));
        m_.add (new Point (648, 281));
        m_.add (new Point (653, 250));
        m_.add (new Point (644, 220));
        m_.add (new Point (631, 188));
        m_.add (new Point (611, 161));
        m_.add (new Point (587, 141));
        m_.add (new Point (558, 128));
        m_.add (new Point (526, 124));
        m_.add (new Point (495, 122));
        m_.add (new Point (462, 122));
        m_.add (new Point (431, 123));
        m_.add (new Point (399, 128));
        m_.add (new Point (367, 135));
        m_.add (new Point (335, 145));
        m_.add (new Point (308, 156));
        m_.add (new Point (281, 167));
        m_.add (new Point (254, 176));
        m_.add (new Point (226, 185));
        m_.add (new Point (199, 194));
        m_.add (new Point (172, 203));
        m_.add (new Point (144, 212));
        m_.add (new Point (117, 221));
        m_.add (new Point (90, 230));
         
        // Converts each point in place; with scale 1.5 and origin (0, 0), (644, 217) becomes
        // ((644-60)*1.5, (217-160)*1.5) = (876, 85).
        for (int i = 0; i < m_.size(); i ++){
        	((Point) m_.elementAt(i)).x = toScreenX (((Point) m_.elementAt(i)).x, scale);
        	((Point) m_.elementAt(i)).y = toScreenY (((Point) m_.elementAt(i)).y, scale);
        }
        
        ((PieceRing) titleWaypoints.elementAt (0)).setPosition (615, 240);
        ((PieceRing) titleWaypoints.elementAt (1)).setPosition (screenRect.width() / 3, 340);
        ((PieceRing) titleWaypoints.elementAt (2)).setPosition (screenRect.width() / 3 * 2, 300);
        ((PieceRing) titleWaypoints.elementAt (3)).setPosition (90, 230);
        ((PieceRing) titleWaypoints.elementAt (4)).setPosition (615, 240);
        
        // The waypoints were just reset to title-image values, so this in-place conversion starts
        // from fresh numbers each time layoutTitlePath runs, as it does again after the UFO in
        // onMoveEnd. Without the reset a second call would convert screen values a second time.
        // Rings 1 and 2 come from the screen width yet also pass through the conversion.
        for (int i = 0; i < titleWaypoints.size(); i ++){
            final int x2 = toScreenX (((PieceRing) titleWaypoints.elementAt(i)).getOffsetX(), scale);
            final int y2 = toScreenY (((PieceRing) titleWaypoints.elementAt(i)).getOffsetY(), scale);
            ((PieceRing) titleWaypoints.elementAt(i)).setPosition (x2, y2);
        }

        /** Already moving: just set the position. Otherwise schedule the roll around the title. */
        if (tokens [2].getPathIndex() != 0) 
    		tokens [2].setPosition (((PieceRing) titleWaypoints.elementAt(3)).getOffsetX(), ((PieceRing) titleWaypoints.elementAt(3)).getOffsetY());
        else {
            // Clears old steps and the recorded end, marks the token moving, records ring 3 as the
            // end, and moves the token's ring membership from ring 3 to ring 0 before placing it
            // there. The point path is queued with scheduleMovesAlt, not with the scheduleMoves
            // call the two side trails use.
            tokens [2].getPendingSteps().clear();
            tokens [2].getRings().clear();
            tokens[2].markMoving();
            tokens [2].getRings().add ((PieceRing) titleWaypoints.elementAt (3));
            
            ((PieceRing) titleWaypoints.elementAt (3)).removePiece (tokens [2]);
            ((PieceRing) titleWaypoints.elementAt (0)).addPiece (tokens[2], tokenSprites, 3);
            tokens[2].setPosition (((PieceRing) titleWaypoints.elementAt (0)).getOffsetX(), ((PieceRing) titleWaypoints.elementAt (0)).getOffsetY());

            AppResources.scheduleMovesAlt (tokens[2], m_, tokens [2].getPendingSteps());
        }
 	}
   
   /** Show the first screen again on return from a game. */
   final void resumeGameScreen (){
       // Uses gameView, so onCreate calls this only after setContentView. It resets the slot that
       // onBackPressed uses to name the settings key.
       currentScreen = gameView.showScene (0);
       settingsSlot = 0;
        awaitingGameReturn  = true;
       AppResources.SoundPlayer.playMusic (R.raw.gossiping);
       // Keeps the screen's left edge and sets its top to 40 density-scaled pixels, e.g. 80 at a
       // density scale of 2.
       currentScreen.moveTo (currentScreen.getLeft(), 
               (int)(40.0F * AppResources.DENSITY_SCALE));
    }

   /**
    * Static way to set the same flag resumeGameScreen sets; onBackPressed clears it.
    */
   static void markAwaitingGameReturn (LudoTitleActivity activity){
       activity.awaitingGameReturn = true;
   }

   public static void saveGameState  (Context c){
       // Uploading needs a connected app-state client. A null client, as onCreate leaves it after
       // a failed setup, goes straight to the local write below.
       final boolean connected = GamesManager.appStateClient != null && GamesManager.appStateClient.isConnected (); 
       if (connected){
           /** Upload the merged data and the best scores. */
           final byte [] merged = AchievementTracker.mergeBitmaps (AppResources.localTracker, AppResources.remoteTracker);           
           
           final Packer p = new Packer (merged, AppResources.maxScores);
           // The packed record is the tracker data plus maxScores; the callbacks read such records
           // back with readScores before readData.
           GamesManager.appStateClient.a (p.toBytes());
               
           // After upload the merge becomes the local tracker and the remote tracker is emptied,
           // so the same data is not merged in again on the next save.
           AppResources.localTracker.load (merged);
           AppResources.remoteTracker.clear();
       }
           
       /** Write out the best scores. */
       final byte [] newRemoteData = AppResources.remoteTracker.getData ();            
       // This local write runs whether connected or not; it packs the remote tracker's data with
       // maxScores and stores it Base64-encoded under map2, which onCreate loads back into the
       // remote tracker.
       final Packer p = new Packer (newRemoteData, AppResources.maxScores);
       GameStore.putLookup (c, "map2",
               Base64.encode (p.toBytes()));
       try {
           // The check record is gameVersion and a checksum of the packed bytes joined by a comma,
           // stored encrypted under map2cs; onCreate loads map2 only when both parts match. An
           // exception here is swallowed, so the earlier map2cs stays in place.
           final String ck = AppResources.gameVersion + "," + AppResources.checksum (p.toBytes());
           GameStore.putLookup (c, 
        		   "map2cs", AesCipher.encrypt (ck));
       } catch (Exception e){
       }
   }

   /** Loads the images and creates the sprites and buttons of the title screen. */
   static void loadAssets (LudoTitleActivity activity){
       float heightScale = activity.screenRect.height() < 1100 ? activity.screenRect.height() / 1100.0F : 1.0F;
       // Background images go into the shared cache under title, cloud1, cloud2 and city;
       // layoutTitlePath later reads the title bitmap from here.
       bitmapCache.put ("title", AppResources.loadAsset (activity, "images/home/title.png"));
       bitmapCache.put ("cloud1", AppResources.loadAsset (activity, "images/home/cloud1.png"));
       bitmapCache.put ("cloud2", AppResources.loadAsset (activity, "images/home/cloud2.png"));
       bitmapCache.put ("city", AppResources.loadAsset (activity, "images/home/city.png"));
       // Each bounds rect starts at the origin and spans its bitmap's own size.
       activity.titleRect = new Rect (0, 0, ((Bitmap) bitmapCache.get ("title")).getWidth(), ((Bitmap) bitmapCache.get ("title")).getHeight());
       activity.cloud1Rect = new Rect (0, 0, ((Bitmap) bitmapCache.get ("cloud1")).getWidth(), ((Bitmap) bitmapCache.get ("cloud1")).getHeight());
       activity.cloud2Rect = new Rect (0, 0, ((Bitmap) bitmapCache.get ("cloud2")).getWidth(), ((Bitmap) bitmapCache.get ("cloud2")).getHeight());
       activity.cityRect = new Rect (0, 0, ((Bitmap) bitmapCache.get ("city")).getWidth(), ((Bitmap) bitmapCache.get ("city")).getHeight());
       activity.textPaint = new TextPaint();
       activity.textPaint.setTypeface (AppResources.typeface);
       activity.textPaint.setAntiAlias (true);
       activity.textPaint.setTextSize (24.0F * AppResources.DENSITY_SCALE);
       activity.textPaint.setShadowLayer (5.0F * AppResources.DENSITY_SCALE, 1.0F, 1.0F, -16777216);
       activity.textPaint.setStrokeWidth (5.0F * AppResources.DENSITY_SCALE);
       activity.textPaint.setColor (-1);
       activity.textPaint.setTextAlign (Paint.Align.CENTER);
       // Starting rings; layoutTopPath, layoutBottomPath and layoutTitlePath overwrite every
       // position later. The lists need 4, 4 and 5 entries because those methods and onMoveEnd
       // index them directly.
       activity.topWaypoints.add (new PieceRing (-50, 420));
       activity.topWaypoints.add (new PieceRing (activity.screenRect.width() / 3, 440));
       activity.topWaypoints.add (new PieceRing (activity.screenRect.width() / 3 * 2, 400));
       activity.topWaypoints.add (new PieceRing (activity.screenRect.width() + 50, 420));
       activity.bottomWaypoints.add (new PieceRing (activity.screenRect.width() + 200, 340));
       activity.bottomWaypoints.add (new PieceRing (activity.screenRect.width() / 3 * 2, 300));
       activity.bottomWaypoints.add (new PieceRing (activity.screenRect.width() / 3, 310));
       activity.bottomWaypoints.add (new PieceRing (-200, 340));
       activity.titleWaypoints.add (new PieceRing (615, 240));
       activity.titleWaypoints.add (new PieceRing (activity.screenRect.width() / 3, 340));
       activity.titleWaypoints.add (new PieceRing (activity.screenRect.width() / 3 * 2, 300));
       activity.titleWaypoints.add (new PieceRing (210, 287));
       activity.titleWaypoints.add (new PieceRing (615, 240));
       Math.max (0.45454544F * heightScale, 0.35F);
       Math.max (activity.screenRect.height(), activity.screenRect.width());
       // Sprites load at half size times the density scale, e.g. 1.0 at a density scale of 2.
       float spriteScale = 0.5F * AppResources.DENSITY_SCALE;

       /** Shuffle the token images. */
       int[] tokenIds = {1, 2, 3, 4, 5, 6, 7, 8};
       // Swaps each slot with a random slot anywhere in the array; only the first three ids are
       // used, and since the ids are distinct the three tokens get different images.
       for (int i = 0; i < tokenIds.length; i++) {
           int j = (int) (Math.random() * tokenIds.length);
           int tmp = tokenIds[i];
           tokenIds[i] = tokenIds[j];
           tokenIds[j] = tmp;
       }
       // Each of the three tokens is tinted with the home colour at its own index, and both source
       // bitmaps are recycled right after tinting.
       Bitmap[] tokenBitmaps = new Bitmap[3];
       for (int i = 0; i < 3; i++) {
           Bitmap base = AppResources.loadBitmap (activity, "images/tokens/themes/default/token" + tokenIds[i] + "_b_r.png", spriteScale);
           Bitmap symbol = AppResources.loadBitmap (activity, "images/tokens/themes/default/token" + tokenIds[i] + ".png", spriteScale);
           tokenBitmaps[i] = AppResources.tintBitmap (base, symbol, GameBoardView.HOME_COLORS[i]);
           base.recycle();
           symbol.recycle();
       }
       // Each token gets its index, image, its own waypoint list, the shared sprite list and
       // paint, and this activity as listener, so onMoveEnd hears when its moves end.
       activity.tokens[0] = new PlayerPiece (0, tokenBitmaps[0], activity.topWaypoints, activity.tokenSprites, activity.tokenPaint);
       activity.tokens[0].setListener (activity);
       activity.tokenSprites.add (activity.tokens[0]);
       activity.tokens[1] = new PlayerPiece (1, tokenBitmaps[1], activity.bottomWaypoints, activity.tokenSprites, activity.tokenPaint);
       activity.tokens[1].setListener (activity);
       activity.tokenSprites.add (activity.tokens[1]);
       activity.tokens[2] = new PlayerPiece (2, tokenBitmaps[2], activity.titleWaypoints, activity.tokenSprites, activity.tokenPaint);
       activity.tokens[2].setListener (activity);
       activity.tokenSprites.add (activity.tokens[2]);
       activity.tokenPaint.setTextAlign (Paint.Align.CENTER);
       activity.tokenPaint.setColor (-1);
       activity.tokenPaint.setTypeface (AppResources.typeface);
       activity.tokenPaint.setAntiAlias (true);
       activity.tokenPaint.setTextSize (46.0F * AppResources.DENSITY_SCALE);
       // The UFO is built from a body, three overlays, ball, smoke and exclamation images at
       // sprite scale, starts at 430, 169, and joins the sprite list after the three tokens.
       activity.ufo = new UfoSprite (AppResources.loadBitmap (activity, "images/ufo/ufo.png", spriteScale),
               AppResources.loadBitmap (activity, "images/ufo/ufo_overlay_1.png", spriteScale),
               AppResources.loadBitmap (activity, "images/ufo/ufo_overlay_2.png", spriteScale),
               AppResources.loadBitmap (activity, "images/ufo/ufo_overlay_3.png", spriteScale),
               AppResources.loadBitmap (activity, "images/ball.png", spriteScale),
               AppResources.loadBitmap (activity, "images/smoke.png", spriteScale),
               AppResources.loadBitmap (activity, "images/ufo/exclaimation.png", spriteScale), 430, 169,
               activity.tokenSprites, null, activity.tokenPaint);
       activity.ufo.setListener (activity);
       activity.tokenSprites.add (activity.ufo);
       // Play is centred horizontally, 0.9 of its height above the middle; rules sits the same
       // distance below. On a 1000-pixel screen with a 100-pixel button, play is at y 410 and
       // rules at 590.
       Bitmap playImage = AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/button.png"),
               AppResources.loadAsset (activity, "images/buttons/button_b.png"), GameBoardView.BASE_COLORS_ALT[3], activity.tokenPaint);
       activity.playButton = new PulsePiece (playImage, null, activity.screenRect.width() / 2,
               activity.screenRect.height() / 2 - (int) (playImage.getHeight() * 0.9F), 1.0F, 1.0F, true, true, activity.tokenPaint);
       activity.playButton.setListener (activity);
       activity.playButton.setLabel ("Play");
       activity.buttons.add (activity.playButton);
       Bitmap rulesImage = AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/button.png"),
               AppResources.loadAsset (activity, "images/buttons/button_b.png"), GameBoardView.BASE_COLORS_ALT[2], activity.tokenPaint);
       activity.rulesButton = new PulsePiece (rulesImage, null, activity.screenRect.width() / 2,
               activity.screenRect.height() / 2 + (int) (rulesImage.getHeight() * 0.9F), 0.98F, 0.98F, true, false, activity.tokenPaint);
       activity.rulesButton.setListener (activity);
       activity.rulesButton.setLabel ("Rules");
       activity.buttons.add (activity.rulesButton);
       AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/button.png"),
               AppResources.loadAsset (activity, "images/buttons/button_b.png"), GameBoardView.BASE_COLORS_ALT[2], activity.tokenPaint);
       // Config sits one image width in from the left and one height up from the bottom; multiplay
       // mirrors it on the right.
       Bitmap configImage = AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/circle.png"),
               AppResources.loadAsset (activity, "images/buttons/circle_b.png"), -222453, activity.tokenPaint);
       activity.configButton = new PulsePiece (configImage, AppResources.loadAsset (activity, "images/buttons/config.png"),
               configImage.getWidth(), activity.screenRect.height() - configImage.getHeight(), 1.0F, 1.0F, true, false, activity.tokenPaint);
       Bitmap multiplayImage = AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/circle.png"),
               AppResources.loadAsset (activity, "images/buttons/circle_b.png"), GameBoardView.BASE_COLORS_ALT[3], activity.tokenPaint);
       activity.multiplayButton = new PulsePiece (multiplayImage, AppResources.loadAsset (activity, "images/buttons/multiplay.png"),
               activity.screenRect.width() - multiplayImage.getWidth(), activity.screenRect.height() - multiplayImage.getHeight(),
               1.0F, 1.0F, true, false, activity.tokenPaint);
       // The four side buttons share one 85% copy of the multiplay image, e.g. 120 pixels becomes
       // 102, and all start one small width in and one small height up from the bottom-left.
       Bitmap smallImage = Bitmap.createScaledBitmap (multiplayImage, (int) (multiplayImage.getWidth() * 0.85F),
               (int) (multiplayImage.getHeight() * 0.85F), true);
       activity.soundButton = new PulsePiece (smallImage, AppResources.loadAsset (activity, "images/buttons/sound_on.png"), smallImage.getWidth(),
               activity.screenRect.height() - smallImage.getHeight(), 1.0F, 1.0F, false, false, activity.tokenPaint);
       activity.musicButton = new PulsePiece (smallImage, AppResources.loadAsset (activity, "images/buttons/music_on.png"), smallImage.getWidth(),
               activity.screenRect.height() - smallImage.getHeight(), 1.0F, 1.0F, false, false, activity.tokenPaint);
       activity.infoButton = new PulsePiece (smallImage, AppResources.loadAsset (activity, "images/buttons/i.png"), smallImage.getWidth(),
               activity.screenRect.height() - smallImage.getHeight(), 1.0F, 1.0F, false, false, activity.tokenPaint);
       activity.fullScreenButton = new PulsePiece (smallImage, AppResources.loadAsset (activity, "images/buttons/maximize.png"), smallImage.getWidth(),
               activity.screenRect.height() - smallImage.getHeight(), 1.0F, 1.0F, false, false, activity.tokenPaint);
       activity.fullScreenButton.setAlternateImages (smallImage, AppResources.loadAsset (activity, "images/buttons/minimize.png"));
       // Follows Settings2.fullScreen, the field that also decides FLAG_FULLSCREEN in onCreate and
       // is stored as is_full_screen.
       activity.fullScreenButton.setChecked (Settings2.fullScreen);
       // The off image uses base colour 0 and is scaled to 85% like the shared on image; the
       // full-size source is recycled once the scaled copy exists.
       Bitmap offImage = AppResources.composeButton (AppResources.loadAsset (activity, "images/buttons/circle.png"),
               AppResources.loadAsset (activity, "images/buttons/circle_b.png"), GameBoardView.BASE_COLORS_ALT[0], activity.tokenPaint);
       Bitmap smallOffImage = Bitmap.createScaledBitmap (offImage, (int) (offImage.getWidth() * 0.85F),
               (int) (offImage.getHeight() * 0.85F), true);
       offImage.recycle();
       activity.soundButton.setAlternateImages (smallOffImage, AppResources.loadAsset (activity, "images/buttons/sound_off.png"));
       activity.musicButton.setAlternateImages (smallOffImage, AppResources.loadAsset (activity, "images/buttons/music_off.png"));
       // The list ends up as play, rules, sound, music, info, full screen, config, multiplay.
       activity.buttons.add (activity.soundButton);
       activity.buttons.add (activity.musicButton);
       activity.buttons.add (activity.infoButton);
       activity.buttons.add (activity.fullScreenButton);
       activity.buttons.add (activity.configButton);
       activity.buttons.add (activity.multiplayButton);
       // The checked state of sound and music follows the stored off flags, matching the alternate
       // images set above.
       activity.soundButton.setChecked (Settings2.soundOff);
       activity.musicButton.setChecked (Settings2.musicOff);
   }

   @Override
   public final void I (){
	   // The state drops to none before the client call, so anything reacting to that call already
	   // sees the inactive state. The call itself is made only while the client is connected.
	   if (GamesManager.state == GamesManager.STATE_ACTIVE){
		   GamesManager.state = GamesManager.STATE_NONE; 

		   if (GamesManager.gamesClient.isConnected())
			   GamesManager.gamesClient.aA();

		   AppResources.logDebug();
	   }
	   /** Let the user try it again. */
	   if (currentScreen instanceof LudoBoardView){
		   // Only a LudoBoardView screen retries: GamesManager.connect runs again and the view
		   // shows status 1.
		   GamesManager.connect (this);
		   ((LudoBoardView) currentScreen).setConnectionStatus (1);
	   }
   }

   @Override
   public final void V() {
	   // GamesManager.state picks the client. In the other branch the held apiClient is cleared,
	   // and the cast selects the app-state client's overload for the m interface, because this
	   // class implements both l and m.
	   if (GamesManager.state == GamesManager.STATE_ACTIVE){
		   AppResources.logDebug();
		   GamesManager.gamesClient.a (this);
	   } else {
		   AppResources.logDebug();
		   GamesManager.apiClient = null;
		   GamesManager.appStateClient.a ((com.google.android.gms.a.m) this);
	   }
   }
   
   @Override
   public final void a(int i, int j, byte [] data){
       // Only key 0 is handled; any other key is ignored entirely, and resolving is not touched.
       if (j == 0){   // state key
           int ss [];
           boolean newScores = false;
           // newScores turns true when any local best beats the incoming one, and each best keeps
           // the larger value: local 5, 3 against incoming 4, 6 gives true and maxScores 5, 6. The
           // incoming array must not be longer than maxScores.
           if (data != null){
               final Unpacker u = new Unpacker (data);
               ss = u.readScores();
               for (int k = 0; k < ss.length; k ++){
            	   if (AppResources.maxScores [k] > ss [k])
            		   newScores = true;
                   AppResources.maxScores [k] = Math.max (ss [k], AppResources.maxScores [k]);
               }
               // data is now the tracker payload that follows the scores; null input stays null
               // and leaves newScores false, so no save follows.
               data = u.readData();
           }
           // Set on every status before the branch runs.
           GamesManager.resolving = true;
           // Status 0 loads the payload and shows status 2; 3 loads it, flags signInPending and
           // shows 3; 2002 clears the local tracker and shows 2. Any other status only flags
           // signInPending and shows 3, without touching the trackers or saving.
           switch (i){
           case 0:
        	   AppResources.localTracker.load (data);
        	   AchievementTracker.recompute();
               AppResources.logDebug();
               if (currentScreen instanceof LudoBoardView) {
                   ((LudoBoardView) currentScreen).setConnectionStatus (2);
               }

               // Saves when this device held a higher score than the incoming data, sending the
               // better values back out through saveGameState.
               if (newScores)
            	   saveGameState (this);
               break;
           case 3:
               GamesManager.signInPending = true;
        	   AppResources.localTracker.load (data);
        	   AchievementTracker.recompute();
               AppResources.logDebug();
               if (currentScreen instanceof LudoBoardView) {
                   ((LudoBoardView) currentScreen).setConnectionStatus (3);
               }

        	   if (newScores)
        		   saveGameState (this);
        	   break;
           case 2002:
        	   AppResources.localTracker.clear();
        	   AchievementTracker.recompute();
               AppResources.logDebug();
               if (currentScreen instanceof LudoBoardView) {
                   ((LudoBoardView) currentScreen).setConnectionStatus (2);
               }

               if (newScores)
            	   saveGameState (this);
               break;
           default:
               GamesManager.signInPending = true;
        	   
               if (currentScreen instanceof LudoBoardView) {
                   ((LudoBoardView) currentScreen).setConnectionStatus (3);
               }
               AppResources.logDebug();
               break;
           }

           // Every status, including the default one, is passed on to the current screen.
           if (currentScreen != null)
        	   currentScreen.onStateLoaded (i);
             
           /** Connect the games client once the state is known. */
           if (i == 0 || i == 2002){
        	   try {
                   // The state becomes active before connect, so the failure handler takes its
                   // games-client branch. An Error or Exception from connect is swallowed and
                   // leaves the state active.
                   GamesManager.state = GamesManager.STATE_ACTIVE;
        		   GamesManager.gamesClient.connect();
        		   AppResources.logDebug();                 
        	   } catch (Error e){}
        	   catch (Exception e){
        	   }        	   
           }
       } 
   }

@Override
public final void a (int statusCode, com.google.android.gms.games.a.b achievements) {
	// Hands the result to GamesManager and then closes it, so syncAchievements must be done with
	// it by the time it returns.
	GamesManager.syncAchievements (statusCode, achievements);
    achievements.close();
}

@Override
public final void a (final int statusCode, final String stateKey, byte [] localData, final byte [] serverData) {
    AppResources.logDebug();

    // Only status 0 is handled; for any other status nothing is sent back.
    if (statusCode == 0){      
        /** The last argument's data goes to the local tracker. */
        final Unpacker u1 = new Unpacker (serverData);
        final int [] serverScores = u1.readScores();
        // Starts filling the local tracker from serverData, as the existing note describes.
        AppResources.localTracker.load (u1.readData());

        /** The third argument's data goes to the remote tracker. */
        final Unpacker u2 = new Unpacker (localData);
        final int [] localScores = u2.readScores();
        AppResources.remoteTracker.load (u2.readData());

        /** Take the best. */
        for (int i = 0; i < serverScores.length; i ++)
            AppResources.maxScores [i] = Math.max (serverScores [i], 
                    Math.max (localScores [i], AppResources.maxScores [i]));
        // Each score takes the highest of server, local and current values, e.g. 7, 9 and 8 give
        // 9. The loop runs to serverScores.length, so localScores and maxScores must be at least
        // that long. The merge goes back to the app-state client with the same status and key.
        final byte [] merged = AchievementTracker.mergeBitmaps (AppResources.localTracker, AppResources.remoteTracker);
        final Packer p = new Packer (merged, AppResources.maxScores);

        GamesManager.appStateClient.a (this, statusCode, stateKey, p.toBytes ());
    }
}

@Override
public final void a(com.google.android.gms.common.a result){
   // With the games client active, only a result whose U() is true is acted on, through result.a
   // with request 901, which onActivityResult answers by reconnecting on RESULT_OK.
   if (GamesManager.state == GamesManager.STATE_ACTIVE){
	   AppResources.logDebug();
	   if (result.U()){
		   try {
			   result.a (this, 901);
		   } catch (IntentSender.SendIntentException e) {
		   }
	   }
   } else {
       final String status2 = "appstate: onConnectionFailed:" + result.getErrorCode();
       AppResources.logDebug();
       final String status3 = "appstate: onConnectionFailed:" + GamesManager.appStateClient.isConnected() + ","  + GamesManager.appStateClient.isConnecting();
       AppResources.logDebug();

       // Otherwise the result is held in apiClient, which request 900, V and onDisconnected clear
       // again. When U() is false it is dropped at once and the board shows status 3.
       GamesManager.resolving = true;
       GamesManager.apiClient = result;

       if (currentScreen instanceof LudoBoardView){
           if (result.U ()){   
               ((LudoBoardView) currentScreen).startSignIn (false); 
           } else {
               GamesManager.apiClient = null;
               ((LudoBoardView) currentScreen).setConnectionStatus (3);
           }
       } 

   }
}

@Override
public final void onInventoryQueried (GameEvent event, GameAction action) {
    // currentScreen is cast without a check, so every screen shown here must implement
    // PurchaseCallback; a null screen drops the callback.
    if (currentScreen != null)
        ((PurchaseCallback) currentScreen).onInventoryQueried (event, action);
}
@Override
public final void onPurchaseConsumed (GameAction action, GameEvent event) {
    // Same forwarding rule as onInventoryQueried, with the arguments passed through unchanged.
    if (currentScreen != null)
        ((PurchaseCallback) currentScreen).onPurchaseConsumed (action, event);
}

/**
 * Each of the four Settings2 flags is stored as Y or N under its own key; is_full_screen holds the
 * flag onCreate uses to pick the window mode.
 */
@Override
public void finish() {
	{
		/** Store the settings. */
		GameStore.putLookup (this, "is_sound_off",
				Settings2.soundOff? "Y" : "N");
		GameStore.putLookup (this, "is_music_off",
				Settings2.musicOff? "Y" : "N");	
		GameStore.putLookup (this, "is_full_screen",
				Settings2.fullScreen? "Y" : "N");	
		GameStore.putLookup (this, "is_rated",
				Settings2.rated? "Y" : "N");	
	} 

	// The settings are stored before super.finish; TitleCleanupRunnable is posted, so it runs on the
	// main thread after this method returns.
	super.finish ();

	handler.post (new TitleCleanupRunnable (this));    
}

@Override
public final void onRequestFinished() {
    // Same forwarding rule; a null screen drops the call.
    if (currentScreen != null)
       ((PurchaseCallback) currentScreen).onRequestFinished();
}

@Override
public final void onMoveEnd (Object source) {
	if (source instanceof PlayerPiece){
		if (((PlayerPiece) source).getState() == 1){    // have finished a move
			final PlayerPiece token = (PlayerPiece)  source;
			// Token 0 goes back and forth. Finishing exactly on ring 3 sends it back through rings
			// 2, 1 and 0; finishing anywhere else sends it forward through 1, 2 and 3. The test
			// needs exact equality with ring 3's coordinates.
			if (token == tokens [0]){
				if (token.getX () == ((PieceRing) topWaypoints.elementAt (3)).getOffsetX() 
						&& token.getY () == ((PieceRing) topWaypoints.elementAt (3)).getOffsetY()){
					/** Roll back. */
					tokens[0].markMoving();

					final Vector m_ = new Vector ();
					m_.add (((PieceRing) topWaypoints.elementAt (2)));
					m_.add (((PieceRing) topWaypoints.elementAt (1)));
					m_.add (((PieceRing) topWaypoints.elementAt (0)));

					// The end ring is recorded before queuing, as layoutTopPath does, so each run
					// has a recorded destination.
					tokens [0].getRings().add ((PieceRing) topWaypoints.elementAt (0));
					AppResources.scheduleMoves (tokens[0], m_, tokens[0].getPendingSteps());
				} else {
					/** Roll forward to the last waypoint. */
					tokens[0].markMoving();

					final Vector m_ = new Vector ();
					m_.add (((PieceRing) topWaypoints.elementAt (1)));
					m_.add (((PieceRing) topWaypoints.elementAt (2)));
					m_.add (((PieceRing) topWaypoints.elementAt (3)));

					tokens [0].getRings().add ((PieceRing) topWaypoints.elementAt (3));
					AppResources.scheduleMoves (tokens[0], m_, tokens[0].getPendingSteps());
				}
			} else if (token == tokens [1]){
				// Token 1 only goes one way: each run starts again with ring 0, beyond the right
				// edge, as its first step, so it crosses right to left every time.
				tokens[1].markMoving();

				final Vector m_ = new Vector ();
				m_.add (((PieceRing) bottomWaypoints.elementAt (0)));
				m_.add (((PieceRing) bottomWaypoints.elementAt (1)));
				m_.add (((PieceRing) bottomWaypoints.elementAt (2)));
				m_.add (((PieceRing) bottomWaypoints.elementAt (3)));

				tokens [1].getRings().add ((PieceRing) bottomWaypoints.elementAt (3));

				AppResources.scheduleMoves (tokens[1], m_, tokens[1].getPendingSteps());
			} else if (token == tokens [2]){
				((PieceRing) titleWaypoints.elementAt (0)).removePiece (tokens [2]);
				((PieceRing) titleWaypoints.elementAt (3)).addPiece (tokens[2], tokenSprites, 3);

				// After the title loop the token's ring membership goes back to ring 3, the UFO is
				// put in state 3, and token rolling is allowed again.
				ufo.setState (3);
				canRollTokens = true;   // restore
			}
		}
	} else if (source == ufo){
		// When the UFO's move ends in state 3, it returns to state 0 and layoutTitlePath runs.
		// That call queues a new loop only if the title token's path index is 0; otherwise it just
		// parks the token on waypoint 3.
		if (ufo.getState() == 3){
			ufo.setState (0);
			layoutTitlePath();
		}
	}
}
@Override
public final void onMoveStart (Object source) {
}

@Override
protected void onActivityResult (int req, int resp, Intent data){
    super.onActivityResult (req, resp, data);
    // Request 900 drops the held apiClient either way. RESULT_OK restarts sign-in on a
    // LudoBoardView, RESULT_CANCELED retries the connection and shows status 1, and any other
    // result does nothing more.
    if (req == 900){
        AppResources.logDebug ();
        GamesManager.apiClient = null;
        if (resp == RESULT_OK){
            if (currentScreen instanceof LudoBoardView) {
                ((LudoBoardView) currentScreen).startSignIn (false);
            }
        } else if (resp == RESULT_CANCELED){
            GamesManager.connect (this);
            if (currentScreen instanceof LudoBoardView){                
                ((LudoBoardView) currentScreen).setConnectionStatus (1);
            }
        }
    } else if (req == 901){  // recover a connection error
    	AppResources.logDebug ();
        if (resp == RESULT_OK){
        	GamesManager.gamesClient.reconnect();
        }
        
    } else if (req == 902){
    	// Passed to the BillingManager created in onCreate; other request codes are ignored.
    	AppResources.GameSession.onActivityResult (req, resp, data);
    }
}

@Override
public void onBackPressed() {
    // The checks run in order: an animating screen swallows back, an open submenu closes, a
    // slid-out screen slides back, and only the title itself reaches the side buttons or the quit
    // dialog.
    if (currentScreen != null && currentScreen.isMoving()){      // the screen is being animated.
    } else if (currentScreen != null && currentScreen.getCurrent() != 0){
        AppResources.SoundPlayer.playSound (AppResources.SoundPlayer.clickSound);
        currentScreen.setTurn (0);   // current menu closed.
    } else if (fadeAlpha == 0){   // slided out
        AppResources.SoundPlayer.playSound (AppResources.SoundPlayer.clickSound);

        awaitingGameReturn = false;
        fadeAlpha = 255;

        // Settings are written only when the screen is not a BoardView, under settings_ plus the
        // slot, e.g. settings_0 after resumeGameScreen. A failure to encrypt or store is
        // swallowed, and nothing is saved.
        if (!(currentScreen instanceof BoardView)){
        	/** Write out the settings. */
        	try {
        		GameStore.putLookup (this,
        				"settings_" + settingsSlot, 
        				AesCipher.encrypt (Settings2.toJson (AppResources.PlayerSlot).toString()));
        	} catch (Exception e){
        	} 
        }
        // This branch uses currentScreen without a null check, so it relies on the screen that
        // resumeGameScreen set when fadeAlpha became 0.
        currentScreen.setAnimated (true);
        AppResources.SoundPlayer.playMusic (R.raw.gonzo_surf);

        // Clears every button's pressed and touched state, so none stays highlighted when the
        // title shows again.
        for (int i = 0; i < buttons.size(); i ++){
            PulsePiece b = (PulsePiece) buttons.elementAt (i);
            b.setPressed (false);
            b.setTouched (false);
        }
    } else {
        // While the side buttons are out, back folds them in instead of asking to quit.
        if (soundButton.isVisible()){
            gameView.toggleSideButtons();
        } else {
            /** Ask before quitting. */
        	if (quitDialog == null){
        		// The cancel button is looked up through the dialog itself, which works because
        		// its content view is already set.
        		quitDialog = new Dialog (this, R.style.Theme_SlideInDialog);
        		LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        		LinearLayout dialogLayout = (LinearLayout) inflater.inflate (R.layout.confirm_dialog, null);
        		quitDialog.setContentView (dialogLayout);

        		final TextView question = (TextView) dialogLayout.findViewById(R.id.txt_question);
        		question.setTypeface (AppResources.typeface);
        		question.setTextSize (16);
        		question.setTextColor (-1);
        		question.setText (
        				"Are you sure you want to quit?"
        				);

        		Button okBtn = (Button) dialogLayout.findViewById (R.id.btn_ok);
        		okBtn.setOnClickListener (new ExitClickListener (this));

        		Button cancelBtn = (Button) quitDialog.findViewById (R.id.btn_cancel);
        		cancelBtn.setOnClickListener (new CloseDialogClickListener (this));

        		quitDialog.setOnDismissListener (new EmptyDismissListener (this));

        		// control the dimming amount
        		WindowManager.LayoutParams layout = quitDialog.getWindow ().getAttributes();
        		layout.dimAmount = .4f;	
        		quitDialog.getWindow ().setAttributes (layout);
        	}

        	// Pressing back while the dialog is already up does not show it twice.
        	if (!quitDialog.isShowing()){
        		quitDialog.show();
        	}
		}
	}
}

@Override
public void onConfigurationChanged (Configuration newConfig) {
 	super.onConfigurationChanged(newConfig);
}

@Override
public void onCreate (Bundle savedInstanceState) {
	super.onCreate (savedInstanceState);

	// Volume keys adjust the music stream that the title and game tracks play on.
	setVolumeControlStream (AudioManager.STREAM_MUSIC);

	/** No title bar. */
	requestWindowFeature (Window.FEATURE_NO_TITLE);
	
	/** No sleep! */
	getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// Trackers are reset and AppResources set up before fresh local and remote trackers are
	// created, so the stored record below loads into new objects.
	AchievementTracker.resetAll();
	AppResources.init (this);

	AppResources.localTracker = new AchievementTracker();
	AppResources.remoteTracker = new AchievementTracker();
	// map2 is loaded only when map2cs exists and decrypts to a version and a checksum, the version
	// equals gameVersion, and the checksum matches the decoded bytes; a record saved under another
	// gameVersion is ignored. Any failure, such as a bad string or a record without a comma, is
	// swallowed and the remote tracker stays as just created.
	try {
		final String cs = GameStore.getLookup (this,
				"map2cs", null);
		if (cs != null){
			final String o = GameStore.getLookup (this,
					"map2", null);
			if (o != null){
				/** Load the saved data if its checksum matches. */
				final byte [] data = Base64.decode (o);
				final String [] parts = AesCipher.decrypt (cs).split (",");

				if (AppResources.gameVersion.equals (parts [0]) 
						&& AppResources.checksum (data).equals (parts [1])){
					final Unpacker u2 = new Unpacker (data);   
					AppResources.remoteTracker.load (u2.readData ());
				}
			}
		}
	} catch (Exception e){
	}

	/** Initialize billing. */
	AppResources.GameSession = new BillingManager (this, this);    

	// Decided by Settings2.fullScreen, as the fullscreen button's toggle is.
	if (Settings2.fullScreen){
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Create the title view. */
	gameView = new LudoTitleView (this, this);

	// Comes after requestWindowFeature and the fullscreen flag, since Android needs window
	// features requested before content is set.
	setContentView (gameView);
	
	// The sign-in flags start from a known state on every creation: nothing pending, resolving,
	// state none.
	GamesManager.signInPending = false;
	GamesManager.resolving = true;
	GamesManager.state = GamesManager.STATE_NONE;
       
	/** Bootstrap both clients here. */
	try {
		// Both clients ask for the appstate and games scopes. If building them throws an Error or
		// Exception, appStateClient becomes null, which saveGameState checks before uploading.
		GamesManager.appStateClient = new com.google.android.gms.a.e (this, this, this) 
	    	.a ("https://www.googleapis.com/auth/appstate", "https://www.googleapis.com/auth/games").C();
	
		GamesManager.gamesClient = new com.google.android.gms.games.g (this, this, this)
					  .aB ().b ("https://www.googleapis.com/auth/appstate", "https://www.googleapis.com/auth/games")
					  .aC();
		
		com.google.android.gms.common.g.e (this);
		
		// Settings2.autoSignIn decides whether the state client connects at start; resolving is false
		// only on that path.
		if (Settings2.autoSignIn) {
			GamesManager.appStateClient.connect();
			GamesManager.resolving = false;
		} else {   // disconnected
			GamesManager.resolving = true;
		}  		
	} catch (Error e){
	    GamesManager.appStateClient = null;
	} catch (Exception e){
	    GamesManager.appStateClient = null;
	}

	/** Play the title audio track. */
	AppResources.SoundPlayer.playMusic (R.raw.gonzo_surf);	 
	
	// A launch with is_return_from_game set skips the slide-in by setting fadeAlpha to 0 and
	// reopening scene 0; the extra defaults to false.
	returnFromGame = getIntent().getBooleanExtra ("is_return_from_game", false);
	if (returnFromGame){
		fadeAlpha = 0;   // called from the previous game board
		resumeGameScreen();
	}
}

@Override
public final void onDisconnected (){
	AppResources.logDebug();
	// Only the held apiClient is cleared; the client fields stay as they are.
	GamesManager.apiClient = null;
}

@Override
public void onPause() {
	// Pausing the render thread and muting come before super.onPause; onResume turns both back on,
	// with sound and music following Settings2.
	gameView.renderThread.setPaused (true);

	AppResources.SoundPlayer.setSoundEnabled (false);
	AppResources.SoundPlayer.setMusicEnabled (false);

	super.onPause();
}
@Override
public void onResume() {
	gameView.renderThread.setPaused (false);

	// Pausing turns sound and music off; resuming sets them again from Settings2.
	AppResources.SoundPlayer.setSoundEnabled (!Settings2.soundOff);
	AppResources.SoundPlayer.setMusicEnabled (!Settings2.musicOff);

	super.onResume();
}
@Override
public void onStart (){
    super.onStart();
}
@Override
public void onStop() {
    super.onStop();
}

/** 
 * Prepares the token theme bitmap and posts the game launch.
 */
public final void prepareTokenTheme (boolean rw){ 
    // Marks the theme as set, calls playMusic with -1 and mutes sound effects before posting the
    // game start.
    tokenThemeSet = true;
    AppResources.SoundPlayer.playMusic (-1);
    AppResources.SoundPlayer.setSoundEnabled (false);
    
    // The overlay is built only when missing or recycled; an existing one is kept whatever rw is.
    // The tint is home colour 0 when rw is true, otherwise the colour at
    // PlayerSlot.playerIndex[0], e.g. index 2 gives HOME_COLORS[2].
    if (AppResources.overlayBitmap == null || AppResources.overlayBitmap.isRecycled()){
        final Bitmap base = AppResources.loadAsset (this, 
                "images/tokens/themes/default/token1_b_r.png");
        final Bitmap symbol = AppResources.loadAsset (this, 
                "images/tokens/themes/default/token1.png");
        AppResources.overlayBitmap = AppResources.tintBitmap (
                base, symbol, GameBoardView.HOME_COLORS [!rw? 
                AppResources.PlayerSlot.playerIndex [0] : 0]);
        base.recycle();
        symbol.recycle();
    }
    
    // Posted rather than run at once, so StartGameRunnable runs on the handler's thread after this
    // method returns, carrying rw.
    handler.post (new StartGameRunnable (this, rw));
}
}
