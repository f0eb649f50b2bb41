/*
 * Draws a layered piece that the game strikes. strike bounces its selector, and the selector's
 * end, reported to onMoveEnd here, fills pathPoints with a loop that update consumes one step per
 * call before telling the listener. addMovers launches one PieceSprite per PieceRing from the
 * current position. When a mover reaches its ring, updateAll returns how many PlayerPieces must
 * report back, and the piece tells its own listener once all of them have. It listens to its
 * selector, its movers and those player pieces, while setStage and updateStage choose which
 * overlay layers show and drawFrame caches a rotated copy of the composed bitmap.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

// The UFO: once its selector has bounced it flies a loop, and its movers send the pieces on their rings home
public final class UfoSprite
  implements PieceListener, Piece
{
  private Paint paint;
  private int x;
  private int y;
  /**
   * Set to 3 by addMovers, to 4 by strike, or to any value through setState; only getState reads
   * it.
   */
  private int state = 0;
  /**
   * rotation is the angle of the latest path step, and lastRotation is the angle the rotated copy
   * was last drawn at; drawFrame uses the pair to skip redrawing an unchanged angle.
   */
  private int rotation = 0;
  private int lastRotation = 0;
  /**
   * Drawing scale, copied from each path step and otherwise kept at its last value.
   */
  private float scaleX = 1.0F;
  private float scaleY = 1.0F;

  /**
   * MoveStep objects still to apply, filled by AppResources.buildMovePath and taken from the front
   * by update.
   */
  private Vector pathPoints = new Vector();
  /**
   * Vector shared with the caller; this piece moves itself to its end on a strike and when the
   * selector finishes.
   */
  private Vector pieces;
  /**
   * PieceSprites in flight, added by addMovers and removed when one reports state 2.
   */
  private Vector movers = new Vector();
  private Bitmap workBitmap;
  private Bitmap baseBitmap;
  private Bitmap moverBitmap;
  private Bitmap moverShadowBitmap;
  private Bitmap rotatedBitmap;
  private Canvas rotatedCanvas;
  private Canvas workCanvas;
  private Bitmap layerOne;
  private Bitmap layerTwo;
  private Bitmap layerThree;
  private Rect boundsRect = new Rect();
  private Rect hitRect = new Rect();
  private Rect drawRect = new Rect();
  private Rect tempRect = new Rect();

  private Game game;
  /**
   * Number of overlay layers removed: 0 shows all three, and 3 or more shows only the base.
   */
  private int stage = 0;
  private BouncePiece selector;
  private Bitmap selectorBitmap;
  private int offsetX;
  private int offsetY;
  private PieceListener listener = null;
  private Matrix rotationMatrix;
  /**
   * Player pieces still expected to report state 4. Rings add to it and each report takes one off.
   */
  private int pendingCount;

  public UfoSprite(Bitmap bitmap, Bitmap layer1, Bitmap layer2, Bitmap layer3, Bitmap mover, Bitmap shadow, Bitmap selectorBitmap, int x, int y, Vector pieces, Game game, Paint paint)
  {
    this.paint = paint;
    baseBitmap = bitmap;
    // The mutable copy is drawn on, so baseBitmap stays intact for setStage to restore from.
    workBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    workCanvas = new Canvas(workBitmap);

    layerOne = layer1;
    layerTwo = layer2;
    layerThree = layer3;
    this.selectorBitmap = selectorBitmap;

    // create default sprite
    workCanvas.drawBitmap(layerOne, 0, 0, paint);
    workCanvas.drawBitmap(layerTwo, 0, 0, paint);
    workCanvas.drawBitmap(layerThree, 0, 0, paint);
    
    moverBitmap = mover;
    moverShadowBitmap = shadow;
    this.x = x;
    this.y = y;
    this.pieces = pieces;
    this.game = game;
    // The selector sits above the piece, raised by half its own height plus 40.
    selector = new BouncePiece(this.selectorBitmap, x, y - this.selectorBitmap.getHeight() / 2 - 40, 0.1F, 0.1F, false, paint);
    // The selector's end arrives in onMoveEnd, which builds the loop path.
    selector.setListener(this);
    // The side is the bitmap's diagonal so any rotation fits. For a 60x80 bitmap, dim is 100 and
    // the offsets are 20 and 10.
    int dim = (int)Math.sqrt(Math.pow(bitmap.getWidth(), 2.0D) + Math.pow(bitmap.getHeight(), 2.0D));
    rotatedBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

    // create a canvas for this bitmap
    rotatedCanvas = new Canvas(rotatedBitmap);
    rotationMatrix = rotatedCanvas.getMatrix();

    // draw the initial bitmap
    offsetX = ((rotatedBitmap.getWidth() - bitmap.getWidth()) / 2);
    offsetY = ((rotatedBitmap.getHeight() - bitmap.getHeight()) / 2);
    // Only the base is drawn here. drawFrame redraws from workBitmap whenever rotation is a
    // multiple of 360, as it is at start, so the layers show from the first draw.
    rotatedCanvas.drawBitmap(bitmap, offsetX, offsetY, paint);
  }

  public final void setStage(int i)
  {
    stage = i;
    // Zeroing lastRotation makes drawFrame redraw the rotated copy on its next call even at an
    // unchanged non-zero angle, so the new layers show.
    lastRotation = 0;
    // clear the image and redraw fresh copy
    workBitmap.eraseColor(0);
    workCanvas.drawBitmap(baseBitmap, 0, 0, paint);
    // each stage drops the layers below it
    switch (i)
    {
      // The missing breaks are deliberate: stage 0 draws all three layers, stage 1 draws layers
      // two and three, stage 2 draws only layer three, and any other value leaves just the base.
      case 0:
        workCanvas.drawBitmap(layerOne, 0, 0, paint);
      case 1:
        workCanvas.drawBitmap(layerTwo, 0, 0, paint);
      case 2:
        workCanvas.drawBitmap(layerThree, 0, 0, paint);
    }
  }

  @Override
  public final void draw(Canvas canvas, Rect clipRect, float scale)
  {
    drawFrame(canvas, clipRect, scale, 255);
  }

  public final void drawFrame(Canvas canvas, Rect clipRect, float scale, int alpha)
  {
    // draw pending movers, if any
    PieceSprite sprite;
    // Movers are drawn before the body, so they appear beneath it.
    for (int i = 0; i < movers.size(); i++)
    {
      sprite = (PieceSprite)movers.elementAt(i);
      sprite.render(canvas, clipRect, scale, alpha);
    }
    // pre-rotate the bitmap that we WILL draw next...
    if ((rotation % 360) == 0)
    {
    	// clear the image and copy back the unrotated frame
          rotatedBitmap.eraseColor(0);
          // At a multiple of 360 the copy is redrawn on every call, so stage changes show at once.
          rotationMatrix.reset();
          rotatedCanvas.setMatrix(rotationMatrix);
          rotatedCanvas.drawBitmap(workBitmap, offsetX, offsetY, paint);
          lastRotation = rotation;
    }
    else if (rotation != lastRotation)
    {
      // clear the image and copy back the rotated frame
      lastRotation = rotation;
      rotatedBitmap.eraseColor(0);
      rotationMatrix.setRotate(rotation, offsetX + workBitmap.getWidth() / 2, offsetY + workBitmap.getHeight() / 2);
      rotatedCanvas.setMatrix(rotationMatrix);
      rotatedCanvas.drawBitmap(workBitmap, offsetX, offsetY, paint);
    }

    // blit the new image back onto the canvas
    AppResources.drawBitmap(rotatedBitmap, x, y, canvas, clipRect, scale, scaleX, scaleY, alpha, drawRect, tempRect, hitRect, paint);

    // draw the attached selector
    if (selector.isVisible())
    {
      // The selector is drawn after the body, on top of it.
      selector.render(canvas, clipRect, scale, alpha);
    }
    // update the bounds for this bitmap
    drawRect.top = (y - workBitmap.getHeight() / 2);
    drawRect.left = (x - workBitmap.getWidth() / 2);
    drawRect.right = (drawRect.left + workBitmap.getWidth());
    drawRect.bottom = (drawRect.top + workBitmap.getHeight());
    // The hit rect uses the unrotated work bitmap size in screen space. For example, left 500,
    // clip left 100 and scale 0.5 give 200. It holds the last drawn position until the next draw.
    hitRect.top = ((int)((drawRect.top - clipRect.top) * scale));
    hitRect.left = ((int)((drawRect.left - clipRect.left) * scale));
    hitRect.right = (hitRect.left + (int)(drawRect.width() * scale));
    hitRect.bottom = (hitRect.top + (int)(drawRect.height() * scale));
  }

  public final void setListener(PieceListener l)
  {
    listener = l;
  }

  @Override
  public final void release()
  {
	  // purge all pending animation sprites from memory
    for (int i = 0; i < movers.size(); i++)
    {
      ((PieceSprite)movers.elementAt(i)).release();
    }
    movers.clear();
    
    // This recycles every bitmap handed to the constructor except the mover and its shadow, so
    // callers must not reuse them. No other method may be called afterwards.
    if (rotatedBitmap != null && !rotatedBitmap.isRecycled())
    {
      rotatedBitmap.recycle();
      rotatedBitmap = null;
    }
    
    if (selectorBitmap != null && !selectorBitmap.isRecycled())
    {
      selectorBitmap.recycle();
      selectorBitmap = null;
    }
    
    if (layerThree != null && !layerThree.isRecycled())
    {
      layerThree.recycle();
      layerThree = null;
    }    
    
    if (layerTwo != null && !layerTwo.isRecycled())
    {
      layerTwo.recycle();
      layerTwo = null;
    }

    if (layerOne != null && !layerOne.isRecycled())
    {
      layerOne.recycle();
      layerOne = null;
    }

    if (baseBitmap != null && !baseBitmap.isRecycled())
    {
      baseBitmap.recycle();
      baseBitmap = null;
    }
    
    if (workBitmap != null && !workBitmap.isRecycled())
    {
      workBitmap.recycle();
      workBitmap = null;
    }    
    // With movers and pathPoints empty, isAnimating reports false afterwards.
    pathPoints.clear();
  }

  @Override
  public final void update()
  {
	  // One step is consumed per call. The listener hears onMoveEnd exactly once, on the call that
	  // takes the last step.
	  if (pathPoints.size() > 0)
	  {
		  MoveStep nextPoint = (MoveStep)pathPoints.elementAt(0);
		  // Taken modulo 360, so a step at 360 or 720 becomes 0, which drawFrame draws upright. A
		  // negative angle stays negative.
		  rotation = (nextPoint.rotation % 360);
		  x = nextPoint.x;
		  y = nextPoint.y;
		  scaleX = nextPoint.scaleX;
		  scaleY = nextPoint.scaleY;
		  pathPoints.remove(0);
		  if (pathPoints.size() == 0 && listener != null)
		  {
			  listener.onMoveEnd(this);
		  }
	  }
	// Iterating backwards keeps the loop valid if a mover is removed from the list while it is
	// being updated.
	for (int i = movers.size() -1 ; i >= 0; i--)
	{
	 ((PieceSprite) movers.elementAt(i)).update();
	}

    // The selector advances only while visible; onMoveEnd hides it when its bounce ends.
    if (selector.isVisible())
    {
      selector.update();
    }

  }

  public final int getState()
  {
    return state;
  }

  /**
   * Writes state directly; a later strike or addMovers call overwrites it.
   */
  public final void setState(int state)
  {
    this.state = state;
  }

  @Override
  public final void settle()
  {
  }

  @Override
  public final boolean isAnimating()
  {
	  // The selector's bounce is not counted here.
	  if (pathPoints.size() > 0)
	  {
		  return true;
	  }
	  else
	  {
		  for (int i = 0; i < movers.size(); i++)
		  {
		  if (((PieceSprite) movers.elementAt(i)).isAnimating())
		  {
			  return true;
		  }
		  }
	  }
	  return false;
  }

  @Override
  public final int getX()
  {
    return x;
  }

  @Override
  public final int getY()
  {
    return y;
  }

  @Override
  public final int getAngle()
  {
    return 0;
  }

  public final void setPosition(int x1, int y1)
  {
    // Moves the piece without touching pathPoints, so a pending step in update overrides it.
    // hitRect follows only at the next drawFrame.
    int halfWidth = workBitmap.getWidth() / 2;
    int halfHeight = workBitmap.getHeight() / 2;
    x = x1;
    y = y1;
    boundsRect.left = (x1 - halfWidth);
    boundsRect.top = (y1 - halfHeight);
    boundsRect.bottom = (boundsRect.top + workBitmap.getHeight());
    boundsRect.right = (boundsRect.left + workBitmap.getWidth());
  }

  public final void updateStage()
  {
    stage = 0;
    // count the trailing events with value 5
    for (int i = game.events.size() - 1; i >= 0;  i--) {
      // Every element must be an Integer. For example, events ending in 2, 5, 5 give stage 2, so
      // only layer three is drawn. An empty vector gives stage 0.
      if (((Integer)game.events.elementAt(i)).intValue() != 5)
      {
        break;
      }
      stage += 1;
    }
    setStage(stage);
  }

  public final int getStage()
  {
    return stage;
  }

  /**
   * Start events from the selector, movers and player pieces need no action here.
   */
  @Override
  public final void onMoveStart(Object obj)
  {

  }

  @Override
  public final void onMoveEnd(Object obj)
  {
    // Objects that are not Pieces are ignored. The selector is matched by identity first, then the
    // other objects by type.
    if (obj instanceof Piece)
    {
      Piece animator = (Piece)obj;
      if (animator == selector)
      {
        // Once hidden, update and drawFrame leave the selector alone until it is visible again.
        selector.hide();
        // move this piece to the end of the list
        if (pieces.remove(this))
        {
          pieces.add(this);
        }

        // A new loop is only built when no steps are pending, so a second selector end cannot
        // stack paths.
        if (pathPoints.size() == 0)
        {
          // The loop's points are fixed board coordinates shifted by BOARD_OFFSET below. The
          // piece's own position is appended after the shift, so it is used unchanged.
          Vector vPoints  = new Vector();
          vPoints.add(new Point(948, 926));
          vPoints.add(new Point(984, 912));
          vPoints.add(new Point(1014, 886));
          vPoints.add(new Point(1032, 844));
          vPoints.add(new Point(1026, 800));
          vPoints.add(new Point(996, 770));
          vPoints.add(new Point(952, 758));
          vPoints.add(new Point(906, 754));
          vPoints.add(new Point(858, 774));
          vPoints.add(new Point(818, 804));
          vPoints.add(new Point(790, 836));
          vPoints.add(new Point(766, 874));
          vPoints.add(new Point(756, 916));
          vPoints.add(new Point(754, 954));
          vPoints.add(new Point(768, 990));
          vPoints.add(new Point(786, 1018));
          vPoints.add(new Point(812, 1042));
          vPoints.add(new Point(848, 1062));
          vPoints.add(new Point(892, 1074));
          vPoints.add(new Point(934, 1080));
          vPoints.add(new Point(988, 1072));
          vPoints.add(new Point(1030, 1060));
          vPoints.add(new Point(1074, 1032));
          vPoints.add(new Point(1106, 998));
          vPoints.add(new Point(1132, 962));
          vPoints.add(new Point(1150, 924));
          vPoints.add(new Point(1160, 884));
          vPoints.add(new Point(1162, 842));
          vPoints.add(new Point(1150, 798));
          vPoints.add(new Point(1124, 752));
          vPoints.add(new Point(1084, 718));
          vPoints.add(new Point(1042, 692));
          vPoints.add(new Point(986, 670)); 
          vPoints.add(new Point(934, 658));
          vPoints.add(new Point(874, 652));
          vPoints.add(new Point(820, 662));
          vPoints.add(new Point(770, 680));
          vPoints.add(new Point(726, 716));
          vPoints.add(new Point(696, 762));
          vPoints.add(new Point(676, 808));
          vPoints.add(new Point(666, 860));
          vPoints.add(new Point(666, 912));
          vPoints.add(new Point(674, 970));
          vPoints.add(new Point(688, 1026));
          vPoints.add(new Point(708, 1074));
          vPoints.add(new Point(734, 1114));
          vPoints.add(new Point(770, 1148));
          vPoints.add(new Point(824, 1180));
          vPoints.add(new Point(884, 1194));
          vPoints.add(new Point(938, 1198));
          vPoints.add(new Point(994, 1192));
          vPoints.add(new Point(1042, 1176));
          vPoints.add(new Point(1090, 1150));
          vPoints.add(new Point(1130, 1114));
          vPoints.add(new Point(1154, 1068));
          vPoints.add(new Point(1166, 1022));
          vPoints.add(new Point(1154, 982));
          vPoints.add(new Point(1118, 942));
          vPoints.add(new Point(1066, 918));
          vPoints.add(new Point(1018, 908));
          vPoints.add(new Point(982, 910));
          vPoints.add(new Point(948, 926));  

          // shift the points up by the vertical offset, if any
          if (AppResources.BOARD_OFFSET > 0)
          {
            Point vPt;
            for (int i = 0 ; i < vPoints.size(); i++)
            {
              vPt = (Point)vPoints.elementAt(i);
              vPt.y -= AppResources.BOARD_OFFSET;
            }
          }
          // The hard-coded loop starts and ends at the same point. The current position is
          // appended last so the piece finishes where it started.
          vPoints.add(new Point(x,  y));
          
          // generate the movement steps along these points
          AppResources.buildMovePath(this, vPoints, pathPoints);

        }
        // onMoveStart is sent on every selector end, even when a pending path kept a new loop from
        // being built.
        if (listener != null)
        {
          listener.onMoveStart(this);
        }
      }
      else
      if (obj instanceof PieceSprite)
      {
        PieceSprite mover = (PieceSprite)obj;
        // State 1 means the mover reached its ring. State 2 means it is finished, so it is dropped
        // and its bitmap is freed.
        if (mover.getState() == 1)
        {
          // The ring this mover was sent to by addMovers.
          PieceRing target = mover.getTarget();
          AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_EXPLOSION);
          // The burst plays at the mover's position on arrival.
          mover.playBurst(mover.getX(), mover.getY());

          // number of pieces to wait for before this piece is done
          int count = target.updateAll(this);
          // Each ring adds the pieces it sent home, so completion waits for all of them.
          if (count > 0)
          {
            // For example, rings returning 2 and 0 leave pendingCount at 2, so two PlayerPiece
            // reports of state 4 end the strike.
            pendingCount += count;
          }
        }
        else
        if (mover.getState() == 2)
        {
          movers.remove(obj);
          ((PieceSprite)obj).recycleIdleBitmap();
        }
      }   
      else
      if (obj instanceof PlayerPiece)
      {
        // hand the piece back to our listener and report once all have finished
        PlayerPiece p = (PlayerPiece)obj;
        // Player pieces reporting any other state are ignored and do not count down.
        if (p.getState() == 4)
        {
          // The piece is handed to our listener before counting, so later events go there.
          p.setListener(listener);
          // onMoveEnd fires when the count lands exactly on zero.
          pendingCount--;
          if (pendingCount == 0 && listener != null)
          {
            listener.onMoveEnd(this);
          }
        }
      }
    }
  }

  @Override
  public final boolean hitTest(int x, int y)
  {
    // Uses the rectangle from the latest drawFrame; before the first draw it is empty and returns
    // false.
    return hitRect.contains(x, y);
  }

  public final void strike()
  {
    // Marks a strike for getState.
    state = 4;
    if (pieces.remove(this))
    {
      pieces.add(this);
    }
    // The selector's end in onMoveEnd starts the loop path.
    selector.startWithDelay(0);
  }

  public final void addMovers(Vector middlePath)
  {
    // Every mover starts from the piece's current position, one per ring.
    state = 3;
    // An empty vector launches nothing but still sets state 3. Earlier movers stay in the list
    // until they report state 2.
    for (int i = 0; i < middlePath.size(); i++)
    {
      // All movers share the mover and shadow bitmaps, which release leaves unrecycled.
      PieceSprite sprite = new PieceSprite(moverBitmap, moverShadowBitmap,  x, y, paint);
      sprite.startMove(x,  y, (PieceRing)middlePath.elementAt(i));
      // Each mover reports to onMoveEnd here, which handles arrival at state 1 and removal at
      // state 2.
      sprite.setListener(this);
      movers.add(sprite);
    }
  }
}
