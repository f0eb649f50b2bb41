/*
 * Extends an animation frame with an arrow overlay's position, scale and kind, plus a type code
 * that PlayerPiece.update checks for sounds and captures.
 */
package com.hk.quaralia.android.games.ludo.piece;

public final class MoveStep extends AnimFrame {

    public int arrowX;
    public int arrowY;

    public float arrowScaleX = 1.0F;
    public float arrowScaleY = 1.0F;

    public int kind = -1;
    public boolean skipOffset = false;
    public int type;
    
    public MoveStep(int rotation, int x, int y, float scaleX, float scaleY, int type) {
      super(rotation, x, y, scaleX, scaleY);

      this.type = type;
    }
}
