package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Renderable and interactive game piece on the board.
 *
 * @see DiceSprite
 */
public interface Piece
{
  /**
   * Draws the piece onto the supplied canvas at the given global scale.
   *
   * @param canvas      the Canvas to draw onto
   * @param clipRect    clipping rectangle
   * @param globalScale current scale factor
   */
  void draw(Canvas canvas, Rect clipRect, float globalScale);

  /** Recycles internal bitmaps. */
  void release();

  /** Advances one frame of animation logic. */
  void update();

  /** Finishes the current animation state; may do nothing. */
  void settle();

  /**
   * Indicates whether the piece is currently animating.
   *
   * @return {@code true} if animating
   */
  boolean isAnimating();

  /**
   * Hit-tests the piece in screen coordinates.
   *
   * @param x screen-space touch x
   * @param y screen-space touch y
   * @return {@code true} if the point is contained in the hit rectangle
   */
  boolean hitTest(int x, int y);

  /**
   * @return the x coordinate of the piece
   */
  int getX();

  /**
   * @return the y coordinate of the piece
   */
  int getY();

  /**
   * @return the rotation of the piece in degrees
   */
  int getAngle();
}
