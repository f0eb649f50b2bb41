/*
 * Base for bitmap sprites that play a queue of AnimFrame steps. Once any delay has run out, each
 * update() applies the head frame: position, scale, alpha, rotation and an optional new bitmap.
 * render() then draws that state through AppResources.drawBitmap, keeping a rotated copy of the
 * bitmap, and refreshes the screen rectangle that hitTest() checks. Subclasses fill the queue
 * through queueMoveFrames or buildBounceFrames, and settle() and the listener are called near the
 * end of a queue. release() recycles the bitmaps the sprite holds.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

public abstract class SpriteBase implements Piece {
   /**
    * Pending frames, head first; a frame leaves once its repeat count runs out, and isAnimating()
    * is true while any remain.
    */
   protected Vector frames;
   protected PieceListener listener;
   protected int x;
   protected int y;
   protected float scaleX;
   protected float scaleY;
   protected int rotation;
   protected Bitmap bitmap;
   /**
    * Copy of bitmap rotated by lastRotation, or bitmap itself when the rotation is a multiple of
    * 360; lastRotation 0 forces a rebuild for any other rotation.
    */
   protected Bitmap rotatedBitmap;
   protected int lastRotation;
   protected int alpha;
   /**
    * Ticks left before update() consumes frames and render() draws anything.
    */
   protected int delay;
   protected boolean visible;
   protected Paint paint;
   /**
    * Screen bounds from the last render, used by hitTest; empty until the first render, so hits
    * fail before then.
    */
   protected Rect hitRect;
   protected Rect drawRect;
   protected Rect tmpRect;
   protected Matrix matrix;

   public SpriteBase(Bitmap bitmap, int x, int y, int alpha, boolean visible, Paint paint) {
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.rotation = 0;
      this.lastRotation = 0;
      this.listener = null;
      this.frames = new Vector();
      this.hitRect = new Rect();
      this.drawRect = new Rect();
      this.tmpRect = new Rect();
      this.matrix = new Matrix();
      this.bitmap = bitmap;
      this.x = x;
      this.y = y;
      this.paint = paint;
      this.alpha = alpha;
      this.visible = visible;
   }

   public SpriteBase(Bitmap bitmap, int x, int y, float scaleX, float scaleY, boolean visible, Paint paint) {
      this(bitmap, x, y, 255, visible, paint);
      this.scaleX = scaleX;
      this.scaleY = scaleY;
   }

   /**
    * Frame count is clamp(framesPerSecond / 35, 0.9, 1.5) * 15, so 13 to 22 frames. At scale 1.0 with
    * 22 frames: 14 frames grow by 0.05 to 1.7, 8 shrink by 0.1 to 0.9, then 22 frames hold 1.0.
    */
   protected final void buildBounceFrames() {
      int i = 0;
      int frameCount = (int)(Math.max(0.9F, Math.min(1.5F, AppResources.framesPerSecond / 35.0F)) * 15.0F);
      float growStep = (1.5F - this.scaleX) / 10.0F;
      float scale = this.scaleX;
      // Integer division: 13 frames give 8 growing frames, from 1.0 to 1.4, then 5 shrinking back
      // to 0.9.
      int growFrames = frameCount * 2 / 3;

      for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
         if (frameIndex < growFrames) {
            scale += growStep;
         } else {
            scale -= 0.1F;
         }

         AnimFrame frame = new AnimFrame(this.rotation, this.x, this.y, scale, scale, this.alpha, 1);
         this.frames.add(frame);
      }

      // i starts at 0, so the hold at 1.0 lasts as many frames as the bounce itself.
      for(; i < frameCount; ++i) {
         AnimFrame frame = new AnimFrame(this.rotation, this.x, this.y, 1.0F, 1.0F, this.alpha, 1);
         this.frames.add(frame);
      }

   }

   @Override
   public final int getAngle() {
      return this.rotation;
   }

   public final Bitmap getBitmap() {
      return this.bitmap;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setListener(PieceListener listener) {
      this.listener = listener;
   }

   @Override
   public void draw(Canvas canvas, Rect viewport, float zoom) {
      // Passing 255 makes render use the sprite's own alpha.
      this.render(canvas, viewport, zoom, 255);
   }

   protected final void queueMoveFrames(int fromX, int fromY, int toX, int toY, float fromScale, float toScale) {
      // One frame per 15 units of distance: distance 60 gives 4, emitting frames at 1/4, 2/4 and
      // 3/4 plus the exact target. Below 30 only the target frame is queued, and a count of 0 is
      // never divided by.
      int steps = AppResources.distance(fromX, fromY, toX, toY) / 15;
      int dx = toX - fromX;
      int dy = toY - fromY;
      float scaleDelta = toScale - fromScale;

      for(int step = 1; step < steps; ++step) {
         // Integer division truncates, so midpoints may fall a unit short; the final frame uses
         // toX and toY exactly.
         int stepX = fromX + dx * step / steps;
         int stepY = fromY + dy * step / steps;
         float stepScale = fromScale + (float)step * scaleDelta / (float)steps;
         AnimFrame frame = new AnimFrame(this.rotation, stepX, stepY, stepScale, stepScale, this.alpha, 1);
         this.frames.add(frame);
      }

      this.frames.add(new AnimFrame(this.rotation, toX, toY, toScale, toScale, this.alpha, 1));
   }

   public void render(Canvas canvas, Rect viewport, float zoom, int drawAlpha) {
      if (this.visible && this.delay <= 0) {
         // the rotated copy is rebuilt only when the rotation changes
         if (this.rotation % 360 == 0) {
            // Multiples of 360 draw the base bitmap directly. Nothing is recycled here: after a frame
            // swaps in another bitmap, the copy held may be a base bitmap that other sprites share.
            this.rotatedBitmap = this.bitmap;
            this.lastRotation = this.rotation;
         } else if (this.rotation != this.lastRotation) {
            // The previous copy is recycled only when it is not the base bitmap itself.
            if (this.rotatedBitmap != this.bitmap && this.rotatedBitmap != null) {
               this.rotatedBitmap.recycle();
            }

            this.matrix.reset();
            this.matrix.postRotate((float)this.rotation);
            this.lastRotation = this.rotation;
            this.rotatedBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), this.matrix, true);
         }

         // 255 means use the sprite's alpha, so a caller cannot force full opacity over a lower
         // sprite alpha.
         if (drawAlpha == 255) {
            drawAlpha = this.alpha;
         }

         AppResources.drawBitmap(this.rotatedBitmap, this.x, this.y, canvas, viewport, zoom, this.scaleX, this.scaleY, drawAlpha, this.drawRect, this.tmpRect, this.hitRect, this.paint);
         // Rewritten after the draw call from the unrotated bitmap centred on x, y, replacing
         // whatever drawBitmap left in drawRect and hitRect.
         this.drawRect.left = this.x - this.bitmap.getWidth() / 2;
         this.drawRect.top = this.y - this.bitmap.getHeight() / 2;
         this.drawRect.right = this.drawRect.left + this.bitmap.getWidth();
         this.drawRect.bottom = this.drawRect.top + this.bitmap.getHeight();
         // World to screen: left 100, viewport.left 40 and zoom 2 give 120, and a width of 50 ends
         // at 220.
         this.hitRect.left = (int)(zoom * (float)(this.drawRect.left - viewport.left));
         this.hitRect.top = (int)(zoom * (float)(this.drawRect.top - viewport.top));
         this.hitRect.right = (int)(zoom * (float)this.drawRect.width()) + this.hitRect.left;
         this.hitRect.bottom = (int)(zoom * (float)this.drawRect.height()) + this.hitRect.top;
      }
   }

   @Override
   public void release() {
      // rotatedBitmap may be the same object as bitmap; the isRecycled checks stop the second
      // block from recycling it again.
      if (this.rotatedBitmap != null && !this.rotatedBitmap.isRecycled()) {
         this.rotatedBitmap.recycle();
         this.rotatedBitmap = null;
      }

      if (this.bitmap != null && !this.bitmap.isRecycled()) {
         this.bitmap.recycle();
         this.bitmap = null;
      }

      this.frames.clear();
   }

   @Override
   public void update() {
      // While delay is positive a tick only counts down, and the queue waits.
      if (this.delay > 0) {
         --this.delay;
      } else if (this.frames.size() > 0) {
         AnimFrame frame = (AnimFrame)this.frames.elementAt(0);
         this.x = frame.x;
         this.y = frame.y;
         this.alpha = frame.alpha;
         this.rotation = frame.rotation;
         this.scaleX = frame.scaleX;
         this.scaleY = frame.scaleY;
         // Resetting lastRotation makes the next render rebuild the rotated copy from the new
         // bitmap for any rotation that is not a multiple of 360.
         if (frame.bitmap != null) {
            this.bitmap = frame.bitmap;
            this.lastRotation = 0;
         }

         // A frame stays at the head for repeat ticks, reapplying the same values each tick.
         --frame.repeat;
         if (frame.repeat == 0) {
            this.frames.remove(0);
         }

         // Fires when a finished frame leaves exactly one queued, so settle and onMoveEnd run
         // before that last frame is applied; a queue of one frame never reaches this.
         if (this.frames.size() == 1 && frame.repeat == 0) {
            this.settle();
            if (this.listener != null) {
               this.listener.onMoveEnd(this);
            }
         }
      }

   }

   @Override
   public boolean isAnimating() {
      return this.frames.size() > 0;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void hide() {
      this.visible = false;
   }

   @Override
   public final int getX() {
      return this.x;
   }

   @Override
   public final int getY() {
      return this.y;
   }

   public final int getHeight() {
      return this.bitmap.getHeight();
   }

   public final int getWidth() {
      return this.bitmap.getWidth();
   }

   @Override
   public final boolean hitTest(int pointX, int pointY) {
      return this.hitRect.contains(pointX, pointY);
   }
}
