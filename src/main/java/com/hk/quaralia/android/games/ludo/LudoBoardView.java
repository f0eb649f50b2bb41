/*
 * Draws a pannable, zoomable Ludo board on a SurfaceView and feeds touches to the game. Until the
 * board is loaded it shows an animated loading or message screen. After that, each frame derives a
 * window into the "bg" bitmap from the camera point `position` and `currentScale`, fills any
 * overhang with strip bitmaps, and lets `gameView` draw the pieces into the same window. Pinch,
 * drag and double tap set the zoom and pan targets, and the PieceListener callbacks do the same as
 * dice and pieces move; the draw loop then eases `currentScale` and `position` toward those
 * targets. onDraw, onTouchEvent, onSizeChanged and recycleBitmaps lock the view while they touch
 * this shared camera state.
 */
package com.hk.quaralia.android.games.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.piece.Piece;
import com.hk.quaralia.android.games.ludo.piece.DiceSprite;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class LudoBoardView extends SurfaceView implements SurfaceHolder.Callback, PieceListener
{
    /**
     * Finger distance at the last applied pinch step. It is 0 when no pinch is under way, and the
     * 5-pixel check in ACTION_MOVE then blocks zooming until ACTION_POINTER_DOWN records a real
     * distance.
     */
    private float lastPinchDistance;
    /**
     * Set after the first board frame. Touches are ignored until then, and only from then on does
     * a missing "bg" bitmap switch onDraw to the plain fill colour.
     */
    private boolean boardReady = false;
    /**
     * Screen point, in view pixels, that the next drag delta is measured from. With two fingers
     * down it is their midpoint.
     */
    private int lastTouchX, lastTouchY;
    /**
     * Time of the last ACTION_DOWN that the game did not consume. A value of 0 means the next tap
     * cannot count as a double tap, and drags reset it to 0.
     */
    private long lastTapTime = 0L;
    /**
     * While true, a drag must pass a 30 dp threshold before it pans. ACTION_UP sets it back to
     * true.
     */
    private boolean firstMove = true;

    /**
     * fitScale is the orientation-dependent scale at which the board fits the view. targetScale is
     * where the draw loop eases currentScale to, and previousTargetScale is the target to return
     * to after an automatic zoom to fit. startScale is currentScale when an animation began and
     * sets its step size and progress. Smaller scales show a smaller part of the background, so
     * they zoom in.
     */
    private float fitScale = 0.0f, targetScale = 0.0f, previousTargetScale = 0.0f, startScale;
    /**
     * targetX/targetY is the clamped camera point to pan toward. lastX/lastY is the origin that
     * zoom interpolation and auto-panning measure from.
     */
    private int targetX, targetY, lastX, lastY;

    /**
     * Camera point in background-bitmap units. Drag deltas are divided by the screen-to-background
     * ratio before they change it.
     */
    private Point position = new Point();
    /**
     * Camera point at the last geometry recompute. Setting it to (0,0) makes the next frame see a
     * change and rebuild the rectangles, unless `position` is itself (0,0).
     */
    private Point lastPosition = new Point();

    /**
     * Range of camera points allowed at a given scale, as filled by AppResources.computeClampRect.
     */
    private Rect clampRect = new Rect();
    /**
     * Source rectangle centred in the "bg2" bitmap. Its size grows with currentScale.
     */
    private Rect backgroundRect2 = new Rect();

    /**
     * The scale starts at 1.0 (fully zoomed out). lastScale holds the scale before a pinch step,
     * so a move event can tell whether it zoomed.
     */
    private float currentScale = 1.0f, lastScale = currentScale;
    /**
     * Window offset from AppResources.computeOffsetX/Y. Only the axis matching the orientation is
     * used, and the other is kept at 0.
     */
    private int offsetX = 0, offsetY = 0;
    /**
     * Copy of fitScale used as the zoom-out target of a double tap.
     */
    private float savedFitScale;

    /**
     * Forces the next frame to rebuild the geometry even when position and scale look unchanged.
     * The scaling code sets it after every step.
     */
    private boolean needsRedraw = false;
    LudoDrawThread drawThread;
    final LudoActivity activity;
    /**
     * True while a finger is down. The automatic scale and pan animation in onDraw is suspended
     * until ACTION_UP.
     */
    private boolean touching = false;

    /**
     * Registers the view for surface callbacks and builds a draw thread without starting it.
     * surfaceCreated replaces it with a fresh one and starts that.
     */
    public LudoBoardView(LudoActivity activity, Context context)
    {
        super(context);
        this.activity = activity;
        getHolder().addCallback(this);
        this.drawThread = new LudoDrawThread(activity, this.getHolder(), this);
    }

    /**
     * Returns true while a zoom animation is unfinished. Automatic zooms nudge currentScale by
     * 0.0001 so that this is true straight away, even when the target equals the current scale.
     */
    public final boolean isZooming()
    {
        return currentScale != targetScale;
    }

    /**
     * Straight-line distance between pointers 0 and 1, so the event must hold at least two
     * pointers. For example, (0,0) and (30,40) give 50.
     */
    private static float pinchDistance(final MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Centre of pointers 0 and 1, truncated to whole pixels. For example, (10,11) and (21,20) give
     * (15,15).
     */
    private static Point midpoint(final MotionEvent event)
    {
        float x = (event.getX(0) + event.getX(1)) / 2.0F;
        float y = (event.getY(0) + event.getY(1)) / 2.0F;
        return new Point((int) x, (int) y);
    }

    /**
     * Frees both background bitmaps from the shared cache and releases the game view, under the
     * same lock as onDraw so a frame cannot be midway through using them. Once the board has been
     * shown, onDraw then paints only the fill colour.
     */
    public final void recycleBitmaps()
    {
        synchronized (this)
        {
            if (LudoActivity.bitmapCache.get("bg") != null)
            {
                LudoActivity.bitmapCache.get("bg").recycle();
                LudoActivity.bitmapCache.remove("bg");
            }

            if (LudoActivity.bitmapCache.get("bg2") != null)
            {
                LudoActivity.bitmapCache.get("bg2").recycle();
                LudoActivity.bitmapCache.remove("bg2");
            }

            activity.gameView.release();
        }
    }

    /**
     * Sets the pan target to the given point plus the current window offset, then clamps it into
     * the range allowed at targetScale rather than currentScale, so the target stays valid where
     * the zoom ends. For example, with a clampRect of 100..400 and offsetX + x = 450, targetX
     * becomes 400.
     */
    private void clampTargetTo(final int x, final int y)
    {
        this.targetX = offsetX + x;
        this.targetY = offsetY + y;
        // The clampRect helps keeping the board in position
        AppResources.computeClampRect(clampRect, activity.boardRect, activity.bgBounds, targetScale, fitScale);
        if (targetX < clampRect.left)
        {
            targetX = clampRect.left;
        }
        else if (targetX > clampRect.right)
        {
            targetX = clampRect.right;
        }
        if (targetY < clampRect.top)
        {
            targetY = clampRect.top;
        }
        else if (targetY > clampRect.bottom)
        {
            targetY = clampRect.bottom;
        }
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldW, final int oldH)
    {
        super.onSizeChanged(w, h, oldW, oldH);

        // Locks the view because the draw and touch code read boardRect and the scale fields.
        synchronized (this)
        {
            // boardRect keeps its left and top and takes the new size. Until a first call gives it
            // a non-zero width, onDraw paints only the fill colour.
            activity.boardRect.right = w;
            activity.boardRect.bottom = h;

            // Default scale depends on orientation and layout size
            fitScale = w > h ? AppResources.largeLayout ? 1.0f : 0.88f : 0.85f;
            savedFitScale = fitScale;

            // Make sure the initial scale is set correctly
            if (currentScale == (activity.boardLoaded && AppResources.largeLayout ? 1.0f : 0.88f)
                || currentScale == 0.85f)
            {
                currentScale = targetScale = previousTargetScale = fitScale;
            }

            // A target of 0 means no target has been set yet, which happens on the first size
            // change.
            if (targetScale == 0.0f)
            {
                targetScale = previousTargetScale = fitScale;
            }

            if (activity.boardLoaded)
            {
                GameBoardView.releaseStatic();
            }

            // Makes the next board frame rebuild its rectangles for the new size.
            lastPosition.x = lastPosition.y = 0;
        }
    }

    // Draws the start screens, or the board with its surrounding backgrounds
    @Override
    public final void onDraw(final Canvas canvas)
    {
        int w = 0, h = 0;
        int stripSize;
        int horizontalPadding, verticalPadding;
        int alignedLeft, alignedRight, alignedTop, alignedBottom;

        if (canvas != null)
        {
            synchronized (this)
            {
                // Don't draw before the screen dimensions are set or, once the board was shown,
                // while its background is missing
                if (activity.boardRect.width() != 0
                    && (!activity.boardLoaded || !boardReady || LudoActivity.bitmapCache.get("bg") != null))
                {
                    // The message and loading screens animate over 40 frames: frameIndex counts 1
                    // to 39, then wraps to 0.
                    if (activity.returnFromGame)
                    {
                        if (++AppResources.frameIndex >= 40)
                        {
                            AppResources.frameIndex = 0;
                        }
                        AppResources.drawMessage(AppResources.frameIndex, canvas, AppResources.overlayBitmap,
                            activity.boardRect.width(), activity.boardRect.height(), activity.textPaint);
                    }
                    // Draw start screen and start the splash delay once
                    else if (!activity.boardLoaded)
                    {
                        if (++AppResources.frameIndex >= 40)
                        {
                            AppResources.frameIndex = 0;
                        }
                        AppResources.drawLoadingScreen(activity.background, AppResources.frameIndex, canvas,
                            AppResources.overlayBitmap, activity.boardRect.width(), activity.boardRect.height(),
                            activity.textPaint);
                        // A new SplashDelayThread is started on each start-screen frame while
                        // loadingStarted is false.
                        if (!activity.loadingStarted)
                        {
                            LudoActivity.setLoadingStarted(activity);
                            new SplashDelayThread(this).start();
                        }
                    }
                    // Draw the board
                    else
                    {
                        // The first board frame frees the loading overlay and start background.
                        // Setting overlayBitmap to null makes this run only once.
                        if (AppResources.overlayBitmap != null)
                        {
                            AppResources.overlayBitmap.recycle();
                            AppResources.overlayBitmap = null;
                            AppResources.frameIndex = 0;
                            activity.background.recycle();
                            LudoActivity.clearBackground(activity);
                        }
                        // Counts frames and, once at least a second has passed, publishes the
                        // count. For example, 58 frames in that second give framesPerSecond = 58.
                        ++activity.frameCounter;
                        if (System.currentTimeMillis() - activity.startTime >= 1000)
                        {
                            activity.startTime = System.currentTimeMillis();
                            AppResources.framesPerSecond = activity.frameCounter;
                            activity.frameCounter = 0;
                        }

                        // The rectangles are rebuilt only when the camera moved, a zoom is running
                        // or needsRedraw is set. Otherwise the previous frame's rectangles are
                        // reused.
                        if (lastPosition.x != position.x || lastPosition.y != position.y || currentScale != targetScale
                            || needsRedraw)
                        {
                            needsRedraw = false;

                            // Re-set the bounding rectangle
                            activity.bgBounds.set(0, 0, LudoActivity.bitmapCache.get("bg").getWidth(),
                                LudoActivity.bitmapCache.get("bg").getHeight());

                            // Landscape mode offset
                            if (activity.boardRect.width() > activity.boardRect.height())
                            {
                                // Calculate current x offset
                                offsetX = AppResources.computeOffsetX(activity.bgRect, position, activity.bgBounds,
                                    activity.boardRect, currentScale);
                                offsetY = 0;

                                // Calculate sliding background size
                                if (LudoActivity.bitmapCache.get("bg2") != null)
                                {
                                    float ratio = (float) activity.boardRect.height() / (float) activity.boardRect.width();
                                    // The factor runs linearly from 0.8 at scale 0.3 to 1.0 at
                                    // scale 1.0. For example, at 0.65 it is 0.8 + 0.35 × 0.2857 =
                                    // 0.9, so a 1000-pixel-wide "bg2" gives w = 900, and a
                                    // 1280x720 view gives h = 900 × 0.5625 = 506.
                                    w = (int) (LudoActivity.bitmapCache.get("bg2").getWidth() * (0.8f + (currentScale - 0.3f) * 0.28571427f));
                                    h = (int) (w * ratio);
                                }
                            }
                            // Portrait mode offset
                            else
                            {
                                // Calculate offset
                                offsetY = AppResources.computeOffsetY(activity.bgRect, position, activity.bgBounds,
                                    activity.boardRect, currentScale);
                                offsetX = 0;

                                // Calculate sliding background size
                                if (LudoActivity.bitmapCache.get("bg2") != null)
                                {
                                    float ratio = (float) activity.boardRect.width() / (float) activity.boardRect.height();
                                    h = (int) (LudoActivity.bitmapCache.get("bg2").getHeight() * (0.8f + (currentScale - 0.3f) * 0.28571427f));
                                    w = (int) (h * ratio);
                                }
                            }

                            // Calculate sliding background rectangle
                            if (LudoActivity.bitmapCache.get("bg2") != null)
                            {
                                // Centres the slice in "bg2". Continuing the example with a
                                // 1000x800 bitmap gives left = 50 and top = 147.
                                backgroundRect2.top = (LudoActivity.bitmapCache.get("bg2").getHeight() - h) / 2;
                                backgroundRect2.left = (LudoActivity.bitmapCache.get("bg2").getWidth() - w) / 2;
                                backgroundRect2.right = w + backgroundRect2.left;
                                backgroundRect2.bottom = h + backgroundRect2.top;
                            }

                            // Starts from the whole view as the destination and the camera window
                            // bgRect as the source, before either is adjusted for overhang.
                            activity.bgScreenRect.set(activity.boardRect.left, activity.boardRect.top, activity.boardRect.right,
                                activity.boardRect.bottom);
                            activity.bgSourceRect
                                .set(activity.bgRect.left, activity.bgRect.top, activity.bgRect.right, activity.bgRect.bottom);

                            // Convert the offsets relative to original background bitmap
                            // to relative offsets of the screen bitmap
                            verticalPadding = (int) ((offsetY - activity.bgSourceRect.top) * ((float) activity.bgScreenRect.height() / (float) activity.bgSourceRect
                                .height()));
                            // Bottom overhang, in screen pixels, of the window below the bitmap's
                            // last row.
                            horizontalPadding = (int) ((activity.bgSourceRect.bottom - offsetY - LudoActivity.bitmapCache
                                .get("bg").getHeight())
                                * ((float) activity.bgScreenRect.height() / (float) activity.bgSourceRect.height()));
                            // Only overhang counts. When the window lies fully inside the bitmap,
                            // these stay 0 and bgScreenRect keeps the full view size.
                            alignedTop = Math.max(0, verticalPadding);
                            alignedBottom = Math.max(0, horizontalPadding);
                            // The same overhang calculation for the left and right edges, using
                            // widths.
                            horizontalPadding = (int) ((offsetX - activity.bgSourceRect.left) * ((float) activity.bgScreenRect
                                .width() / (float) activity.bgSourceRect.width()));
                            verticalPadding = (int) ((activity.bgSourceRect.right - offsetX - LudoActivity.bitmapCache
                                .get("bg").getWidth())
                                * ((float) activity.bgScreenRect.width() / (float) activity.bgSourceRect.width()));
                            alignedLeft = Math.max(0, horizontalPadding);
                            alignedRight = Math.max(0, verticalPadding);

                            // Moves the source rectangle into bitmap coordinates and clips it to
                            // the bitmap. bgScreenRect is shrunk below by the same screen amount, so
                            // the clipped part is not stretched.
                            activity.bgSourceRect.offset(-offsetX, -offsetY);
                            activity.bgSourceRect.top = Math.max(0, activity.bgSourceRect.top);
                            activity.bgSourceRect.bottom = Math.min(LudoActivity.bitmapCache.get("bg").getHeight(),
                                activity.bgSourceRect.bottom);
                            activity.bgSourceRect.left = Math.max(0, activity.bgSourceRect.left);
                            activity.bgSourceRect.right = Math.min(LudoActivity.bitmapCache.get("bg").getWidth(),
                                activity.bgSourceRect.right);
                            activity.bgScreenRect.top += alignedTop;
                            activity.bgScreenRect.left += alignedLeft;
                            activity.bgScreenRect.bottom -= alignedBottom;
                            activity.bgScreenRect.right -= alignedRight;
                            // Records the camera point the rectangles now match.
                            lastPosition.x = position.x;
                            lastPosition.y = position.y;
                        }

                        // Draw the larger background behind the board
                        if (LudoActivity.bitmapCache.get("bg2") != null)
                        {
                            // "bg2" fills the whole view first, so it shows in any margin that the
                            // shrunk "bg" rectangle leaves uncovered.
                            canvas.drawBitmap(LudoActivity.bitmapCache.get("bg2"), backgroundRect2, activity.boardRect, null);
                        }

                        canvas.drawBitmap(LudoActivity.bitmapCache.get("bg"), activity.bgSourceRect,
                            activity.bgScreenRect, null);
                        // Reuses horizontalPadding to hold offsetY for the top and bottom strip
                        // calculations.
                        horizontalPadding = offsetY;

                        // Strip bitmaps from the game view cover the parts of the window that lie
                        // beyond the "bg" bitmap. The scale maps background units to strip pixels;
                        // for example, a 512-pixel strip over a 1024-wide background gives 0.5.
                        Bitmap top = activity.gameView.getTopStrip();
                        Bitmap bottom = activity.gameView.getBottomStrip();

                        float scale = (float) top.getWidth() / (float) activity.bgBounds.width();
                        // The window starts above the bitmap, so the bottom rows of the top strip
                        // are drawn from the screen top, over a rectangle painted with fillPaint.
                        // The strip's height is the overhang times the scale, and its screen
                        // height is the overhang times the screen-to-source ratio.
                        if (activity.bgRect.top < horizontalPadding)
                        {
                            activity.stripSourceRect.left = (int) (activity.bgRect.left * scale);
                            activity.stripSourceRect.top = top.getHeight()
                                - (int) ((horizontalPadding - activity.bgRect.top) * scale);
                            activity.stripSourceRect.right = (int) (activity.bgRect.right * scale);
                            activity.stripSourceRect.bottom = top.getHeight();
                            activity.stripScreenRect.left = 0;
                            activity.stripScreenRect.top = 0;
                            activity.stripScreenRect.right = activity.boardRect.width();
                            activity.stripScreenRect.bottom = (int) ((float) (horizontalPadding - activity.bgRect.top)
                                * (float) activity.bgScreenRect.height() / activity.bgSourceRect.height());
                            canvas.drawRect(activity.stripScreenRect, activity.fillPaint);
                            canvas.drawBitmap(top, activity.stripSourceRect, activity.stripScreenRect, null);
                        }

                        // Now the overhang below the bitmap, in background units. When it is
                        // positive, the top rows of the bottom strip are drawn at the bottom of
                        // the view.
                        horizontalPadding = activity.bgRect.bottom - horizontalPadding - LudoActivity.bitmapCache.get("bg").getHeight();
                        if (horizontalPadding > 0)
                        {
                            activity.stripSourceRect.left = (int) (activity.bgRect.left * scale);
                            activity.stripSourceRect.top = 0;
                            activity.stripSourceRect.right = (int) (activity.bgRect.right * scale);
                            activity.stripSourceRect.bottom = (int) (horizontalPadding * scale);
                            activity.stripScreenRect.left = 0;
                            stripSize = horizontalPadding * activity.bgScreenRect.height() / activity.bgSourceRect.height();
                            activity.stripScreenRect.top = activity.boardRect.height() - stripSize;
                            activity.stripScreenRect.right = activity.boardRect.width();
                            activity.stripScreenRect.bottom = activity.boardRect.height();
                            canvas.drawRect(activity.stripScreenRect, activity.fillPaint);
                            canvas.drawBitmap(bottom, activity.stripSourceRect, activity.stripScreenRect, null);
                        }

                        // Reuses verticalPadding to hold offsetX for the left and right strips,
                        // which are scaled by height instead of width.
                        verticalPadding = offsetX;
                        Bitmap left = activity.gameView.getLeftStrip();
                        Bitmap right = activity.gameView.getRightStrip();

                        scale = (float) left.getHeight() / (float) activity.bgBounds.height();
                        // The window starts left of the bitmap, so the rightmost columns of the
                        // left strip are drawn at the left edge of the view.
                        if (activity.bgRect.left < verticalPadding)
                        {
                            activity.stripSourceRect.left = left.getWidth() - (int) ((verticalPadding - activity.bgRect.left) * scale);
                            activity.stripSourceRect.top = (int) (activity.bgRect.top * scale);
                            activity.stripSourceRect.right = left.getWidth();
                            activity.stripSourceRect.bottom = (int) (activity.bgRect.bottom * scale);
                            activity.stripScreenRect.left = 0;
                            activity.stripScreenRect.top = 0;
                            activity.stripScreenRect.right = (int) ((float) (verticalPadding - activity.bgRect.left)
                                * (float) activity.bgScreenRect.height() / activity.bgSourceRect.height());
                            activity.stripScreenRect.bottom = activity.boardRect.height();
                            canvas.drawRect(activity.stripScreenRect, activity.fillPaint);
                            canvas.drawBitmap(left, activity.stripSourceRect, activity.stripScreenRect, null);
                        }

                        // Overhang past the bitmap's right edge. When it is positive, the leftmost
                        // columns of the right strip are drawn at the view's right edge.
                        float extraSpace = activity.bgRect.right - verticalPadding - LudoActivity.bitmapCache.get("bg").getWidth();
                        if (extraSpace > 0)
                        {
                            activity.stripSourceRect.left = 0;
                            activity.stripSourceRect.top = (int) (activity.bgRect.top * scale);
                            activity.stripSourceRect.right = (int) (extraSpace * scale);
                            activity.stripSourceRect.bottom = (int) (activity.bgRect.bottom * scale);
                            stripSize = (int) (((int) extraSpace)
                                * (float) activity.bgScreenRect.width() / activity.bgSourceRect.width());
                            activity.stripScreenRect.left = activity.boardRect.width() - stripSize;
                            activity.stripScreenRect.top = 0;
                            activity.stripScreenRect.right = activity.boardRect.width();
                            activity.stripScreenRect.bottom = activity.boardRect.height();
                            canvas.drawRect(activity.stripScreenRect, activity.fillPaint);
                            canvas.drawBitmap(right, activity.stripSourceRect, activity.stripScreenRect, null);
                        }

                        // Passes the unclipped window, moved into bitmap coordinates, together
                        // with the view rectangle, so the pieces line up with the background just
                        // drawn.
                        activity.rect.set(activity.bgRect.left, activity.bgRect.top, activity.bgRect.right,
                            activity.bgRect.bottom);
                        activity.rect.offset(-offsetX, -offsetY);
                        activity.gameView.draw(canvas, activity.rect, activity.boardRect);

                        // Scaling
                        if (!touching)
                        {
                            // Above fitScale, the scale shrinks by 0.02 per frame until it reaches
                            // fitScale. For example, going from 1.0 to 0.88 takes about six
                            // frames.
                            if (currentScale > fitScale)
                            {
                                currentScale -= 0.02;
                                if (currentScale <= fitScale)
                                {
                                    currentScale = fitScale;
                                }
                                needsRedraw = true;
                            }
                            else if (currentScale < 0.4f)
                            {
                                currentScale += 0.02;
                                if (currentScale >= 0.4f)
                                {
                                    currentScale = 0.4f;
                                }
                                needsRedraw = true;
                            }
                            else if (currentScale != targetScale)
                            {
                                // Each step is a tenth of the distance from startScale to the
                                // target, and never less than 0.001. For example, zooming from
                                // 0.88 to 0.55 moves 0.033 per frame and takes about ten frames.
                                float scaleDelta = Math.max(Math.abs((startScale - targetScale) / 10.0f), 0.001f);
                                if (currentScale < targetScale)
                                {
                                    currentScale += scaleDelta;
                                    if (currentScale > targetScale)
                                    {
                                        currentScale = targetScale;
                                    }
                                    needsRedraw = true;
                                }
                                else if (currentScale > targetScale)
                                {
                                    currentScale -= scaleDelta;
                                    if (currentScale < targetScale)
                                    {
                                        currentScale = targetScale;
                                    }
                                    needsRedraw = true;
                                }

                                // Smooth scaling transition around saved position
                                int stepCount = (int) ((startScale - targetScale) / scaleDelta);
                                if (stepCount != 0)
                                {
                                    // The scales are multiplied by 1000 so the progress can be
                                    // counted in whole steps.
                                    int scaledProgress = (int) ((startScale - currentScale) * 1000);
                                    int deltaPerStep = (int) (scaleDelta * 1000);
                                    int progress = 0;
                                    try
                                    {
                                        progress = scaledProgress / deltaPerStep;
                                    }
                                    catch (ArithmeticException e)
                                    {
                                        // Step rounded down to zero: keep the progress at 0
                                    }

                                    // Moves the camera linearly from the pan origin to the target
                                    // in step with the zoom. For example, 5 of 10 steps done, with
                                    // lastX 200 and targetX 400, puts position.x at 300.
                                    int deltaX = targetX - lastX;
                                    int deltaY = targetY - lastY;
                                    position.x = (progress * deltaX / stepCount) + lastX;
                                    position.y = (progress * deltaY / stepCount) + lastY;
                                }

                                // The allowed range shrinks or grows with the scale, so the camera
                                // is clamped again on every zoom frame.
                                AppResources.computeClampRect(clampRect, activity.boardRect, activity.bgBounds,
                                    currentScale, fitScale);
                                if (position.x < clampRect.left)
                                {
                                    position.x = clampRect.left;
                                }
                                else if (position.x > clampRect.right)
                                {
                                    position.x = clampRect.right;
                                }

                                if (position.y < clampRect.top)
                                {
                                    position.y = clampRect.top;
                                }
                                else if (position.y > clampRect.bottom)
                                {
                                    position.y = clampRect.bottom;
                                }
                            }

                            // Position changed: refresh the clamp rectangle
                            else if (lastX != position.x || lastY != position.y)
                            {
                                AppResources.computeClampRect(clampRect, activity.boardRect, activity.bgBounds,
                                    currentScale, fitScale);
                                // The new camera point becomes the origin for later auto-pans.
                                lastX = position.x;
                                lastY = position.y;
                            }

                            // Auto-panning
                            Piece lastTouchedPiece = activity.gameView.getLastTouched();

                            // Pan camera to last moved piece
                            if (lastTouchedPiece != null
                                && (lastTouchedPiece instanceof DiceSprite && ((DiceSprite) lastTouchedPiece)
                                    .getFrame() == -1 && !isZooming()
                                    || lastTouchedPiece instanceof PlayerPiece
                                    && (((PlayerPiece) lastTouchedPiece).isSelected() || ((PlayerPiece) lastTouchedPiece)
                                        .getState() == 5) || lastTouchedPiece.isAnimating()))
                            {
                                // Follows the piece only when zoomed in closer than fit. The
                                // target is taken from the piece again each frame, so a moving
                                // piece stays in view.
                                if (currentScale < fitScale)
                                {
                                    clampTargetTo(lastTouchedPiece.getX(), lastTouchedPiece.getY());

                                    if (currentScale == targetScale)
                                    {
                                        if (position.x != targetX || position.y != targetY)
                                        {
                                            // Each step is a tenth of the distance from the pan
                                            // origin, rounded up, so a pan takes about ten frames.
                                            // For example, lastX 100 and targetX 250 give 15 per
                                            // frame.
                                            int xDiff = (int) Math.ceil(Math.abs(lastX - targetX) / 10.0f);
                                            int yDiff = (int) Math.ceil(Math.abs(lastY - targetY) / 10.0f);

                                            if (position.x < targetX)
                                            {
                                                position.x += xDiff;
                                                if (position.x > targetX)
                                                {
                                                    position.x = targetX;
                                                }
                                            }
                                            else if (position.x > targetX)
                                            {
                                                position.x -= xDiff;
                                                if (position.x < targetX)
                                                {
                                                    position.x = targetX;
                                                }
                                            }
                                            if (position.y < targetY)
                                            {
                                                position.y += yDiff;
                                                if (position.y > targetY)
                                                {
                                                    position.y = targetY;
                                                }
                                            }
                                            else if (position.y > targetY)
                                            {
                                                position.y -= yDiff;
                                                if (position.y < targetY)
                                                {
                                                    position.y = targetY;
                                                }
                                            }
                                            // Once an axis reaches its target, its origin moves
                                            // there, so a later retarget starts from this point.
                                            if (position.x == targetX)
                                            {
                                                lastX = position.x;
                                            }
                                            if (position.y == targetY)
                                            {
                                                lastY = position.y;
                                            }
                                        }
                                    }
                                }
                            }
                            // Pan back to original position
                            if (currentScale == targetScale)
                            {
                                w = Math.max(activity.bgBounds.width(), activity.bgRect.width()) / 2;
                                h = Math.max(activity.bgBounds.height(), activity.bgRect.height()) / 2;

                                if (currentScale == fitScale)
                                {
                                    if (position.x > w)
                                    {
                                        position.x -= 10;
                                        if (position.x < w)
                                        {
                                            position.x = w;
                                        }
                                    }
                                    else if (position.x < w)
                                    {
                                        position.x += 10;
                                        if (position.x > w)
                                        {
                                            position.x = w;
                                        }
                                    }
                                    if (position.y > h)
                                    {
                                        position.y -= 10;
                                        if (position.y < h)
                                        {
                                            position.y = h;
                                        }
                                    }
                                    else if (position.y < h)
                                    {
                                        position.y += 10;
                                        if (position.y > h)
                                        {
                                            position.y = h;
                                        }
                                    }
                                }
                                else
                                {
                                    if (position.x > clampRect.right)
                                    {
                                        position.x -= 10;
                                        if (position.x < clampRect.right)
                                        {
                                            position.x = clampRect.right;
                                        }
                                    }
                                    else if (position.x < clampRect.left)
                                    {
                                        position.x += 10;
                                        if (position.x > clampRect.left)
                                        {
                                            position.x = clampRect.left;
                                        }
                                    }
                                    if (position.y < clampRect.top)
                                    {
                                        position.y += 10;
                                        if (position.y > clampRect.top)
                                        {
                                            position.y = clampRect.top;
                                        }
                                    }
                                    else if (position.y > clampRect.bottom)
                                    {
                                        position.y -= 10;
                                        if (position.y < clampRect.bottom)
                                        {
                                            position.y = clampRect.bottom;
                                        }
                                    }
                                }
                            }
                        }
                        // Enables touch handling and the missing-background check from now on.
                        boardReady = true;
                    }
                }
                else
                {
                    // Shown before the view has a size, or when the background is missing after
                    // the board was shown.
                    canvas.drawRGB(75, 131, 180);
                }
            }
        }
    }

    @Override
    public final void onMoveStart(final Object obj)
    {
        // Acts only while an automatic zoom to fit is in effect, that is, while the target differs
        // from the target saved before it. It restores the saved zoom when a piece in state 1
        // moves for a player whose entry in playerTypes is 1. The index used is playerCount, and
        // the camera aims at the last touched piece.
        if (targetScale != previousTargetScale)
        {
            Piece piece = activity.gameView.getLastTouched();
            int player = activity.gameView.getGameState().playerCount;
            if (obj instanceof PlayerPiece && ((PlayerPiece) obj).getState() == 1
                && activity.gameView.getGameState().settings.playerTypes[player] == 1)
            {
                // Nudging the scale makes it differ from the target, so the draw loop's
                // interpolation branch runs and startScale holds the value the steps are measured
                // from.
                currentScale -= 0.0001f;
                targetScale = previousTargetScale;
                clampTargetTo(piece.getX(), piece.getY());
                startScale = currentScale;
            }
        }
    }

    @Override
    public final void onMoveEnd(final Object obj)
    {
        // When the dice reaches state 3 while the view is not at fit, it zooms out to fit around
        // the dice and saves the current target to return to. This needs either dice frame 5
        // together with stage 2 of getUfo(), or a player of type 1 at index playerCount.
        if (targetScale != fitScale && obj instanceof DiceSprite
            && activity.gameView.getDice().getState() == 3)
        {
            if (activity.gameView.getDice().getFrame() == 5 && activity.gameView.getUfo().getStage() == 2)
            {
                currentScale -= 0.0001f;
                previousTargetScale = targetScale;
                targetScale = fitScale;
                clampTargetTo(((DiceSprite) obj).getX(), ((DiceSprite) obj).getY());
                startScale = currentScale;
            }
            else
            {
                int player = activity.gameView.getGameState().playerCount;
                if (activity.gameView.getGameState().settings.playerTypes[player] == 1)
                {
                    currentScale -= 0.0001f;
                    previousTargetScale = targetScale;
                    targetScale = fitScale;
                    clampTargetTo(((DiceSprite) obj).getX(), ((DiceSprite) obj).getY());
                    startScale = currentScale;
                }
            }
        }
        // When the dice reaches state 1 after an automatic zoom out, the saved target is restored
        // around the dice.
        if (targetScale != previousTargetScale && obj instanceof DiceSprite
            && activity.gameView.getDice().getState() == 1)
        {
            currentScale -= 0.0001f;
            targetScale = previousTargetScale;
            clampTargetTo(((DiceSprite) obj).getX(), ((DiceSprite) obj).getY());
            startScale = currentScale;
        }
        // When the dice is in state 2 and allPlayersHome() is true, the view zooms out to fit
        // without saving the previous target.
        if (obj instanceof DiceSprite && activity.gameView.getDice().getState() == 2
            && activity.gameView.allPlayersHome())
        {
            currentScale -= 0.0001f;
            targetScale = fitScale;
            clampTargetTo(((DiceSprite) obj).getX(), ((DiceSprite) obj).getY());
            startScale = currentScale;
        }

        // Any dice or player-piece move resets the pan origin to the current camera point, so
        // later auto-pans and zoom interpolation start from here.
        if (obj instanceof DiceSprite || obj instanceof PlayerPiece)
        {
            lastX = position.x;
            lastY = position.y;
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event)
    {
        boolean result = true;

        // Before the board is loaded, touches go to the default SurfaceView handling.
        if (!activity.boardLoaded)
        {
            result = super.onTouchEvent(event);
        }
        else
        {
            synchronized (this)
            {
                int action = event.getAction();
                int eventMask = action & MotionEvent.ACTION_MASK;

                // Touches with three or more pointers, and touches before the first board frame,
                // are consumed without any effect.
                if (event.getPointerCount() > 2 || !boardReady)
                {
                    return result;
                }

                // The pointer index for finger #2 (and above)
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                if (eventMask == MotionEvent.ACTION_DOWN)
                {
                    long currentTime = System.currentTimeMillis();

                    // If double tap within threshold
                    if (currentTime - lastTapTime < 400)
                    {
                        // Toggle between zoomed-in and fitting scale
                        if (currentScale > 0.55f)
                        {
                            targetScale = 0.55f;
                            currentScale -= 0.0001f;
                        }
                        else if (currentScale < savedFitScale)
                        {
                            targetScale = savedFitScale;
                            currentScale += 0.0001f;
                        }

                        // Saving the target makes later automatic zooms return to this level.
                        previousTargetScale = targetScale;
                        // Converts the tap into background units. clampTargetTo adds offsetX back,
                        // so the target is bgRect.left plus the tap position divided by the ratio.
                        // For example, a 1280-pixel view over a 640-unit window gives a ratio of
                        // 2, so a tap at x 300 with bgRect.left 100 aims at 250.
                        float ratio = (float) activity.boardRect.width() / (float) activity.bgRect.width();
                        int x = activity.bgRect.left + (int) ((int) event.getX(0) / ratio) - offsetX;
                        int y = activity.bgRect.top + (int) ((int) event.getY(0) / ratio) - offsetY;
                        clampTargetTo(x, y);
                        startScale = currentScale;
                    }

                    touching = true;

                    lastTouchX = (int) event.getX(0);
                    lastTouchY = (int) event.getY(0);
                    lastPinchDistance = 0.0f;

                    // A tap the game consumes clears the double-tap timer, so the next tap cannot
                    // zoom. Any other tap starts the 400 ms window.
                    if (!activity.gameView.onTouch(lastTouchX, lastTouchY))
                    {
                        lastTapTime = currentTime;
                    }
                    else
                    {
                        lastTapTime = 0L;
                    }
                }
                else if (eventMask == MotionEvent.ACTION_UP)
                {
                    // Reports the last tracked point to the game, lets the draw loop resume its
                    // animation and restores the first-drag threshold.
                    activity.gameView.onPauseTouch(lastTouchX, lastTouchY);
                    touching = false;
                    firstMove = true;
                }
                else if (eventMask == MotionEvent.ACTION_POINTER_UP)
                {
                    // Continue tracking with a remaining pointer
                    // Check if pointerIndex is last index
                    if (pointerIndex == event.getPointerCount() - 1)
                    {
                        lastTouchX = (int) event.getX(event.getPointerCount() - 2);
                        lastTouchY = (int) event.getY(event.getPointerCount() - 2);
                    }
                    else
                    {
                        lastTouchX = (int) event.getX(event.getPointerCount() - 1);
                        lastTouchY = (int) event.getY(event.getPointerCount() - 1);
                    }
                    // When going from two fingers to one, the pinch distance is cleared so the
                    // remaining finger cannot zoom.
                    if (event.getPointerCount() == 2)
                    {
                        lastPinchDistance = 0.0f;
                    }
                }
                else if (eventMask == MotionEvent.ACTION_POINTER_DOWN)
                {
                    // A second finger switches tracking to the midpoint, and the starting pinch
                    // distance is recorded.
                    if (event.getPointerCount() == 2)
                    {
                        Point point = midpoint(event);
                        lastTouchX = point.x;
                        lastTouchY = point.y;
                    }
                    else
                    {
                        lastTouchX = (int) event.getX(0);
                        lastTouchY = (int) event.getY(0);
                    }
                    lastPinchDistance = pinchDistance(event);
                }
                else if (eventMask == MotionEvent.ACTION_MOVE)
                {
                    // Records the scale before this event's pinch step, to tell whether the event
                    // zoomed.
                    lastScale = currentScale;
                    int newX, newY, velocityX, velocityY;

                    if (event.getPointerCount() == 2)
                    {
                        // Don't zoom if the pinching is interrupted or the
                        // fingers are too close together
                        if (lastPinchDistance > 5.0f)
                        {
                            float newPinchDistance = pinchDistance(event);
                            if (newPinchDistance > 5.0f)
                            {
                                // Changes of 5 pixels or less are ignored. Otherwise every 1000
                                // pixels of change is one unit of scale, and spreading the fingers
                                // lowers the scale; for example, 50 pixels wider gives -0.05. The
                                // live scale is kept within 0.3 to 1.0, and the target within 0.4
                                // to fitScale.
                                float deltaDistance = newPinchDistance - lastPinchDistance;
                                if (Math.abs(deltaDistance) > 5.0f)
                                {
                                    lastPinchDistance = newPinchDistance;
                                    currentScale -= deltaDistance / 1000.0f;
                                    if (currentScale > 1.0f)
                                    {
                                        currentScale = 1.0f;
                                    }
                                    else if (currentScale <= 0.3f)
                                    {
                                        currentScale = 0.3f;
                                    }
                                    if (currentScale > fitScale)
                                    {
                                        previousTargetScale = targetScale = fitScale;
                                    }
                                    else if (currentScale < 0.4f)
                                    {
                                        previousTargetScale = targetScale = 0.4f;
                                    }
                                    else
                                    {
                                        previousTargetScale = targetScale = currentScale;
                                    }
                                    // Forces the next frame to rebuild its rectangles for the new
                                    // scale.
                                    lastPosition.x = lastPosition.y = 0;
                                }
                            }
                        }

                        // Below Honeycomb a pinch only zooms; from there on it also pans
                        if (Build.VERSION.SDK_INT < 11)
                        {
                            return result;
                        }
                    }
                    // Two fingers pan by their midpoint, and one finger pans by its own position.
                    if (event.getPointerCount() == 2)
                    {
                        Point midpoint = midpoint(event);
                        newX = midpoint.x;
                        newY = midpoint.y;
                    }
                    else
                    {
                        newX = (int) event.getX(0);
                        newY = (int) event.getY(0);
                    }
                    int scaleChanged;

                    // When this event changed the scale, the pan movement below is doubled.
                    if (currentScale > lastScale)
                    {
                        scaleChanged = 1;
                    }
                    else if (currentScale < lastScale)
                    {
                        scaleChanged = 1;
                    }
                    else
                    {
                        scaleChanged = 0;
                    }

                    // Screen pixels per background unit, used to turn finger movement into camera
                    // movement.
                    float ratio = (float) activity.boardRect.width() / (float) activity.bgRect.width();
                    int threshold;

                    // Larger dragging threshold for the first move
                    if (firstMove)
                    {
                        // The first drag must move 30 dp, for example 60 pixels at density 2.0, so
                        // a tap is not taken as a pan. Later moves only need 2 pixels.
                        threshold = (int) (30.0f * AppResources.DENSITY_SCALE);
                    }
                    else
                    {
                        threshold = 2;
                    }

                    if (newX > lastTouchX + threshold || newX < lastTouchX - threshold)
                    {
                        // The camera moves against the finger, so the content follows it. For
                        // example, moving 40 pixels right at a ratio of 2 lowers position.x by 20,
                        // or by 40 during a pinch. Panning cancels the double-tap window and
                        // retargets the clamped pan to the new point.
                        velocityX = (int) ((newX - lastTouchX) / ratio);
                        if (velocityX != 0)
                        {
                            position.x -= velocityX * (scaleChanged != 0 ? 2 : 1);
                            lastTouchX = newX;
                            lastX = newX;
                            lastTapTime = 0L;

                            isZooming();
                            clampTargetTo(position.x, position.y);
                        }
                        firstMove = false;
                    }

                    // Same handling for the vertical axis.
                    if (newY > lastTouchY + threshold || newY < lastTouchY - threshold)
                    {
                        velocityY = (int) ((newY - lastTouchY) / ratio);
                        if (velocityY != 0)
                        {
                            position.y -= velocityY * (scaleChanged != 0 ? 2 : 1);
                            lastTouchY = newY;
                            lastY = newY;
                            lastTapTime = 0L;

                            isZooming();
                            clampTargetTo(position.x, position.y);
                        }
                        firstMove = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
    {
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder)
    {
        // Start the draw thread once the surface exists
        getHolder().addCallback(this);
        drawThread = new LudoDrawThread(activity, getHolder(), this);
        this.drawThread.setRunning(true);
        this.drawThread.start();
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder)
    {
        // Shut down the thread
        boolean retry = true;
        // Asks the draw loop to stop, then waits for the thread to end before returning, because
        // the surface must not be drawn on after this callback returns. Interrupts only repeat the
        // wait.
        this.drawThread.setRunning(false);
        while (retry)
        {
            try
            {
                // Wait until the thread terminates
                this.drawThread.join();
                retry = false;
            }
            catch (InterruptedException e)
            {
                // Retry until the thread has ended
            }
        }
    }
}
