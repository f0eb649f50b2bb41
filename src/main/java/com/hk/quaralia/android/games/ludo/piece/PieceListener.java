package com.hk.quaralia.android.games.ludo.piece;

/**
 * Callback interface for tracking the lifecycle of a piece animation.
 */
public interface PieceListener
{
  /**
   * Invoked when an animation begins.
   *
   * @param piece the piece object that started animating
   */
  void onMoveStart(Object piece);

  /**
   * Invoked when an animation completes.
   *
   * @param piece the piece object that finished animating
   */
  void onMoveEnd(Object piece);
}
