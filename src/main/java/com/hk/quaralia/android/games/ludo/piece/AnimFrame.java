/*
 * Holds one animation step that SpriteBase.update() copies into a sprite: position, scale, alpha
 * and rotation, plus an optional bitmap to swap in; repeat is how many update ticks the step stays
 * at the head of the queue.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;

public class AnimFrame {
   public int x;
   public int y;
   public float scaleX;
   public float scaleY;
   public int alpha = 255;
   public int rotation;
   public int repeat = 1;
   public Bitmap bitmap = null;
   public int marker = -1;
   public int phase = 0;

   public AnimFrame(int rotation, int x, int y, float scaleX, float scaleY) {
      this.rotation = rotation;
      this.x = x;
      this.y = y;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
   }

   public AnimFrame(int rotation, int x, int y, float scaleX, float scaleY, int alpha, int repeat) {
      this(rotation, x, y, scaleX, scaleY);
      this.alpha = alpha;
      this.repeat = repeat;
   }
}
