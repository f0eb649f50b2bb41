package com.hk.quaralia.android.games.ludo.selection;

import android.graphics.Bitmap;

import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Thread that loads one achievement icon, tinted with the player's first home color. Its index is
 * the list position that orders the view's cache.
 */
final class ImageLoader extends Thread {
    
    /** Loaded bitmap. */
    private Bitmap bitmap = null;
    
    /** Cancelled. */
    private boolean cancelled = false;
    
    /** Achievement info. */
    private Achievement achievement;
    
    /** Index of this ImageLoader. */
    private int index;
    
    /** Owner object */
    final AchievementView owner;
    
    /**
     * Build ImageLoader object.
     * @param ownerView Owner view
     * @param achievement Achievement info
     * @param index ImageLoader index
     */
    public ImageLoader(AchievementView ownerView, Achievement achievement, int index) {
        super();
        
        this.owner = ownerView;
        this.achievement = achievement;
        this.index = index;
    }
    
    /**
     * Release all resources.
     */
    public synchronized void release() {
        // If nothing has loaded yet, the loader is flagged instead, so run() recycles the bitmap
        // as soon as loading finishes.
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        } else {
            cancelled = true;
        }
    }

    /**
     * Get this ImageLoader's index.
     * @return ImageLoader's index
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Get this ImageLoader's loaded bitmap or null if it's not ready.
     * @return Loaded Bitmap or null
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // The color comes from playerIndex[0], the first entry that a ColorPanel tile selection
        // writes.
        Bitmap loaded = AppResources.loadBitmap(
                owner.context,
                GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]],
                achievement); 
        synchronized (this) {
            bitmap = loaded;
            if(cancelled) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
}
