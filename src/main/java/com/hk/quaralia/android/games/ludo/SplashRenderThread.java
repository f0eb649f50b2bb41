/*
 * Render loop for the splash screen. While running is true, each pass locks the whole surface,
 * draws one frame through SplashView.onDraw while holding the holder's monitor, and posts the
 * frame. After setRunning(false), the loop ends once the current frame is done.
 */
package com.hk.quaralia.android.games.ludo;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class SplashRenderThread extends Thread {

    /** Handle to the surface manager object we interact with */
    private SurfaceHolder surfaceHolder;
    private boolean running = false;
    private SplashView drawer;
    final SplashActivity activity;

    public SplashRenderThread(SplashActivity activity, SurfaceHolder surfaceholder, SplashView splashView) {
            super();
            this.activity = activity;
        surfaceHolder = surfaceholder;
        drawer = splashView;
    }

    public final void setRunning(boolean flag) {
        running = flag;
    }

    @Override
    public final void run() {
        while (running) {
            Canvas canvas = null;
            try {
                // A null dirty rect asks for the whole surface. lockCanvas may return null when no
                // surface is ready, in which case nothing is posted.
                canvas = surfaceHolder.lockCanvas(null);
                // Holding the holder's monitor while drawing keeps other code that synchronizes on
                // the same holder from running at the same time.
                synchronized (surfaceHolder) {
                    drawer.onDraw(canvas);
                }
            } finally {
                // Posting happens in finally, so the canvas is unlocked even when drawing throws.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
