package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Animated piece that can be started after a delay and scaled uniformly.
 *
 * @see SpriteBase
 * @see PulsePiece
 */
public final class BouncePiece extends SpriteBase
{
  /**
   * Current state.
   */
  private int state = 0;
  private Rect bounds = new Rect();

  /**
   * Initializes the piece by invoking the parent constructor only.
   *
   * @param bitmap  base image
   * @param x       initial center x coordinate
   * @param y       initial center y coordinate
   * @param scaleX  initial scale factor for the x axis
   * @param scaleY  initial scale factor for the y axis
   * @param visible initial visibility flag
   * @param paint   Paint instance used for drawing
   */
  public BouncePiece(Bitmap bitmap, int x, int y, float scaleX, float scaleY, boolean visible, Paint paint) {
    super(bitmap, x, y, scaleX, scaleY, visible, paint);
  }

  /**
   * Builds the bounce frames, makes the piece visible and starts after a delay.
   *
   * @param delay number of frames to wait before starting; 0 for immediate
   */
  public final void startWithDelay(int delay) {
    // Every call sets the state, builds the frames and makes the piece visible. The delay is a
    // frame count before the bounce starts, 0 for immediately.
    state = 2;
    buildBounceFrames();
    visible = true;
    this.delay = delay;
  }

  /**
   * Sets both {@code scaleX} and {@code scaleY} to the given value (uniform scaling).
   *
   * @param scale the new scale factor
   */
  public final void setScale(float scale) {
    // Both axes get the same value, so any earlier non-uniform scale is lost.
    this.scaleX = scaleY = scale;
  }

  /** {@inheritDoc} */
  @Override
  public final void settle() {

  }

}
