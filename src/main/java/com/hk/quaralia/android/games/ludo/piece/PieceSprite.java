/*
 * Board piece sprite that tracks a state: 1 after startMove, when it slides to its target ring,
 * and 2 after playBurst, which switches to the trail bitmap and grows and fades it. It starts
 * visible at alpha 224 and otherwise uses SpriteBase's frame queue, update and drawing; release
 * also frees the trail bitmap.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.hk.quaralia.android.games.ludo.board.PieceRing;

public final class PieceSprite extends SpriteBase {
   private PieceRing target;
   private Bitmap trailBitmap;
   private int state = 0;

   public PieceSprite(Bitmap bitmap, Bitmap trailBitmap, int x, int y, Paint paint) {
      super(bitmap, x, y, 224, true, paint);
      this.trailBitmap = trailBitmap;
   }

   public final void startMove(int fromX, int fromY, PieceRing ring) {
      this.state = 1;
      this.target = ring;
      // Frames are queued only on an empty queue, so a call during another animation records the
      // new state and target but adds no motion.
      if (this.frames.size() == 0) {
         this.queueMoveFrames(fromX, fromY, ring.getOffsetX(), ring.getOffsetY(), 1.0F, 1.0F);
      }

   }

   public final void playBurst(int centerX, int centerY) {
      float burstScaleX = 1.0F;
      float burstScaleY = 1.0F;
      this.state = 2;
      AnimFrame first = new AnimFrame(this.rotation, centerX, centerY, 1.0F, 1.0F, 192, 1);
      // Only this first frame carries a bitmap, so update() swaps the sprite to the trail bitmap
      // once and keeps it for the rest of the burst.
      first.bitmap = this.trailBitmap;
      this.frames.add(first);

      // grows and fades out over 15 frames
      for(int step = 1; step <= 15; ++step) {
         burstScaleX += 0.05F;
         burstScaleY += 0.05F;
         // Scale rises by 0.05 per frame to 1.75, and alpha falls from 192 by step*96/15, reaching
         // 96 at step 15.
         AnimFrame frame = new AnimFrame(this.rotation, centerX, centerY, burstScaleX, burstScaleY, 192 - step * 96 / 15, 1);
         this.frames.add(frame);
      }

   }

   public final boolean recycleIdleBitmap() {
      // Frees the rotated copy only when idle and when it is a separate bitmap; lastRotation 0
      // makes the next render with a non-zero rotation build a new copy. Returns whether anything
      // was freed.
      if (!this.isAnimating() && this.rotatedBitmap != this.bitmap && this.rotatedBitmap != null) {
         this.rotatedBitmap.recycle();
         this.lastRotation = 0;
         return true;
      } else {
         return false;
      }
   }

   public final int getState() {
      return this.state;
   }

   public final PieceRing getTarget() {
      return this.target;
   }

   @Override
   public final void settle() {
   }

   @Override
   public final void release() {
      super.release();
      // After a burst the base bitmap may be this trail bitmap, already recycled by
      // super.release(), in which case the isRecycled check skips it.
      if (this.trailBitmap != null && !this.trailBitmap.isRecycled()) {
         this.trailBitmap.recycle();
         this.trailBitmap = null;
      }

   }

   @Override
   public final void update() {
      super.update();
   }
}
