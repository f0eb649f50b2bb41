/*
 * Animates and draws the die at the current player's seat. Callers start an animation with
 * startSpin, startGrow or startShrink, then call update once per frame and draw to paint. update
 * moves angle and scale step by step, cuts faces from the sheet through setFrame, and reports to
 * the PieceListener. Every face is composed into rotatedBitmap, the only die bitmap that draw
 * shows, while updatePosition places the die and the stacked pieces at one of four seats, chosen
 * from the board's playerCount and round. Only one animation runs at a time, because each start
 * method is ignored while isAnimating is true.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * The die, drawn from a sprite sheet of six faces, supporting
 * spin/grow/shrink animations with optional completion callbacks.
 */
public final class DiceSprite implements Piece
{
  /**
   * Lifecycle state: 0 = normal, 1 = growing, 2 = shrinking, 3 = spinning.
   */
  private int state       = 0;
  /**
   * Degrees turned in the current spin; startSpin resets angle to 0 and sets totalAngle to 360,
   * and update adds angleStep until the two are equal.
   */
  private int angle       = 0;
  private int totalAngle  = 0;
  /**
   * Face 0 to 5 to show when a spin ends, or -1 to end on a random face.
   */
  private int targetFrame;
  /**
   * One flag per animation; isAnimating ORs them, and update runs only the first one set, in the
   * order spin, shrink, grow.
   */
  private boolean spinning    = false;
  private boolean growing     = false;
  private boolean shrinking   = false;
  private boolean listenerPending; // onMoveStart still to be sent for the current spin

  /** Per-player bitmaps; indices 2 to 4 are drawn as the stacked pieces. */
  private Bitmap[][] frames;

  /**
   * Sprite sheet in a 4×2 grid: six frames in the first three columns,
   * the idle frame in the fourth column of the first row.
   */
  private Bitmap sheet; // raw sprite sheet (4 columns, 2 rows)

  /** Current isolated frame cut from the sprite sheet. */
  private Bitmap frameBitmap; // cut frame
  /**
   * Index last passed to setFrame: -1 for the idle face, 0 to 5 for the die faces. draw bobs the
   * die and shows the stacked pieces only while it is -1.
   */
  private int frame;

  private Game board;

  /**
   * playerCount seen by the last updatePosition call; a change clears board.events.
   */
  private int lastPlayer;
  private int offset;
  /**
   * Position handed to AppResources.drawBitmap for the die; only updatePosition moves it to a
   * seat.
   */
  private int x;
  private int y;

  private Canvas frameCanvas;
  private Matrix matrix = new Matrix();

  /**
   * Update calls still to wait before the started animation takes its first step; all three
   * animations share it.
   */
  private int delay = 0;
  /**
   * The die is passed to drawing at scale 0 until resetScale, startSpin or a grow raises it.
   */
  private float scaleX           = 0;
  private float scaleY           = 0;


  private Rect bounds = new Rect();


  /**
   * Per-step scale and angle change used by a spin; startSpin picks both from the frame rate.
   */
  private float scaleStep = 0.05f;
  private int   angleStep = 20;


  /**
   * Intermediate canvas for spin rotation compositing.
   */
  private Canvas rotatedCanvas;

  private Paint paint;

  /**
   * Rotated composite bitmap used during the spin animation.
   */
  private Bitmap rotatedBitmap;

  /**
   * Receives onMoveStart once per spin and onMoveEnd when any animation finishes; it may stay
   * null.
   */
  private PieceListener listener = null;


  /**
   * Draw positions of the three stacked pieces, set together with x and y by updatePosition.
   */
  private Point stackPoint1 = new Point();
  private Point stackPoint2 = new Point();
  private Point stackPoint3 = new Point();

  /**
   * Idle bob state: the extra scale added to the die, its direction, and the draw calls left
   * before bobbing starts.
   */
  private float bobOffset   = 0;
  private boolean bobUp     = true;
  private int     bobDelay  = 45;

  /**
   * Hit-test rectangle in screen coordinates.
   */
  private Rect hitRect = new Rect();

  /**
   * Scratch rectangle passed to the drawing helper.
   */
  private Rect clipRect = new Rect();

  /**
   * Scratch rectangle passed to the drawing helper.
   */
  private Rect destRect = new Rect();

  /**
   * @param bitmap the full sprite sheet (4 columns × 2 rows)
   * @param board  the game board providing turn and layout state
   * @param paint  shared Paint instance for all drawing operations
   */
  public DiceSprite(Bitmap bitmap, Bitmap[][] frames, Game board, Paint paint) {
    // The sheet is a 4×2 grid, so a 400×200 sheet gives 100×100 frames. Any remainder from a sheet
    // size not divisible by 4 or 2 is dropped.
    int frameWidth  = bitmap.getWidth() / 4;
    int frameHeight = bitmap.getHeight() / 2;
    this.paint = paint;
    this.frames = frames;
    this.board = board;
    // Starting from the current player means the updatePosition call below sees no change and
    // leaves board.events untouched.
    this.lastPlayer = board.playerCount;

    sheet = bitmap;
    // Holds one cut face; setFrame redraws it, and update and setFrame copy it into rotatedBitmap.
    frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    // The side is the frame diagonal, so the frame fits at any rotation angle. A 100×100 frame
    // gives a 141×141 bitmap.
    int side = (int) Math.sqrt(Math.pow(frameHeight, 2) + Math.pow(frameWidth, 2));
    rotatedBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    frameCanvas = new Canvas(frameBitmap);
    rotatedCanvas = new Canvas(rotatedBitmap);
    matrix = rotatedCanvas.getMatrix();

    // This inset centres the frame in the rotated bitmap, e.g. (141 - 100) / 2 = 20. The width is
    // used for both axes.
    offset = (rotatedBitmap.getWidth() - frameBitmap.getWidth()) / 2;

    // Starts on the idle frame. With angle 0 this also draws that frame upright into the rotated
    // bitmap, which is what draw shows.
    setFrame(-1);

    x = 0;
    y = 0;

    int halfW = frameBitmap.getWidth() / 2;
    int halfH = frameBitmap.getHeight() / 2;

    // Left edge
    bounds.left = x - halfW;
    // Top edge
    bounds.top = y - halfH;
    // Bottom edge
    bounds.bottom = bounds.top + frameBitmap.getHeight();
    // Right edge
    bounds.right = bounds.left + frameBitmap.getWidth();

    // Moves the die and the stacked pieces to the current player's seat.
    updatePosition();
  }


  /**
   * Extracts the specified frame index from the sheet and composites it onto {@link #frameBitmap}.
   * When the current rotation angle is a multiple of 360, also redraws it unrotated into the rotated bitmap.
   */
  public final void setFrame(int frame) {
    int offsetX;
    int offsetY;
    // Frame 0 to 2: first row (left to right)
    // Frame 3 to 5: second row
    int col = frame % 3; // [0..2]
    // Frame 4 gives col 1 and row 1, so with 100×100 faces the cut spans x 100 to 200 and y 100 to
    // 200. Indices outside -1 to 5 are not checked.
    int row = frame / 3; // [0..1]

    // Frame -1 is the idle frame in the fourth column of the first row, so col and row above are
    // not used for it.
    if (frame == -1){
      offsetY = 0;
      offsetX = 3 * frameBitmap.getWidth();
    } else {
      offsetX = col * frameBitmap.getWidth();
      offsetY = row * frameBitmap.getHeight();
    }

    // Cleared first so that the old frame does not show through the transparent pixels of the new
    // one.
    frameBitmap.eraseColor(Color.TRANSPARENT);
    // Copies the chosen face at its own size onto the cleared frameBitmap, so no scaling happens
    // here.
    frameCanvas.drawBitmap(
      sheet,
      new Rect(offsetX, offsetY, offsetX + frameBitmap.getWidth(), offsetY + frameBitmap.getHeight()), // source rectangle
      new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), // dest rectangle
      null);


    // At a whole turn the rotation is dropped and the frame is drawn upright. For other angles,
    // update draws the rotated frame after this call.
    if (angle % 360 == 0) {
      // reset angle matrix
      matrix.reset();
      rotatedCanvas.setMatrix(matrix);

      // Redraw the unrotated frame
      rotatedBitmap.eraseColor(Color.TRANSPARENT);
      rotatedCanvas.drawBitmap(frameBitmap, offset, offset, paint);
    }

    // Stored last; getFrame and the idle checks in draw read it.
    this.frame = frame;
  }

  /**
   * Ignored while another animation runs. The delay is counted in update calls.
   */
  public final void startGrow(int delay){
    if (!isAnimating()) {
      growing = true;
      this.delay = delay;
      state = 1;
    }
  }

  /**
   * Uses the same guard and delay as startGrow. When the shrink ends, update returns the die to
   * the idle face at its seat.
   */
  public final void startShrink(int delay){
    if (!isAnimating()){
      shrinking = true;
      this.delay = delay;
      state = 2;
    }
  }

  /**
   * Replaces any earlier listener; null silences the callbacks.
   */
  public final void setListener(PieceListener listener){
    this.listener = listener;
  }

  @Override
  public final void draw(Canvas canvas, Rect clipRect, float globalScale) {

    // The idle piece bobs only while nothing animates. After 45 calls of waiting, the extra scale
    // rises by 0.005 per call to about 0.07, then falls back to 0, roughly 14 calls each way. Any
    // animation or other frame resets the wait.
    if (!isAnimating() && frame == -1) {
      if (bobDelay == 0) {
        if (bobUp) {
          bobOffset = bobOffset + 0.005f;
          if (bobOffset >= 0.07f) {
            bobUp = false;
          }
        } else {
          bobOffset = bobOffset - 0.005f;
          if (bobOffset <= 0) {
            bobUp = true;
          }
        }
      } else {
        --bobDelay;
      }
    } else {
      // Any animation or shown face restarts the bob from offset 0 with a fresh 45-call wait.
      bobOffset = 0;
      bobUp     = true;
      bobDelay  = 45;
    }


    // Draw the stacked pieces
    if (frame == -1 && board.settings.playerTypes[board.playerCount] == 1) {
      // Stacked pieces are drawn only on the idle frame when the current player's stack mode is 1.
      // They are drawn back to front (indices 4, 3, 2), so the main piece drawn last lands on top.
      AppResources.drawBitmap(frames[board.playerCount][4], stackPoint3.x, stackPoint3.y, canvas, clipRect, globalScale, scaleX, scaleY, 255, this.clipRect, destRect, hitRect, paint);
      AppResources.drawBitmap(frames[board.playerCount][3], stackPoint2.x, stackPoint2.y, canvas, clipRect, globalScale, scaleX, scaleY, 255, this.clipRect, destRect, hitRect, paint);
      AppResources.drawBitmap(frames[board.playerCount][2], stackPoint1.x, stackPoint1.y, canvas, clipRect, globalScale, scaleX, scaleY, 255, this.clipRect, destRect, hitRect, paint);
    }
    // Only the main die gets the bob offset; the stacked pieces use the plain scale. clipRect is
    // the caller's view, while this.clipRect, destRect and hitRect are this object's rectangles
    // lent to the helper. If the helper fills hitRect, the main die's call, made last, decides
    // what hitTest sees.
    AppResources.drawBitmap(
      this.rotatedBitmap,
      x, y,
      canvas,
      clipRect, globalScale, scaleX + bobOffset, scaleY + bobOffset, 255 ,this.clipRect, destRect, hitRect, paint);
  }

  @Override
  public final void release() {
    // This also recycles and nulls the bitmaps in the frames array passed to the constructor, so
    // any other holder of that array loses them too.
    for (int i = 0; i < frames.length; i++)
      for (int j = 0; j < frames[i].length; j++)
        if (frames[i][j] != null && !frames[i][j].isRecycled()) {
          frames[i][j].recycle();
          frames[i][j] = null;
        }


    // After release, neither draw nor update may be called, because the bitmaps they use are
    // recycled and nulled.
    if (sheet != null && !sheet.isRecycled()) {
      sheet.recycle();
      sheet = null;
    }
    if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
      rotatedBitmap.recycle();
      rotatedBitmap = null;
    }
    if (frameBitmap != null && !frameBitmap.isRecycled()) {
      frameBitmap.recycle();
      frameBitmap = null;
    }
  }


  /**
   * Each call advances at most one of spin, shrink or grow, checked in that order. Each one first
   * counts its delay down by one per call.
   */
  @Override
  public final void update() {
    if (this.spinning) {
      if (delay > 0) {
        // While the delay runs nothing changes, so the die keeps its previous face and scale.
        delay--;
      } else {
        // onMoveStart fires once per spin, on the first step after the delay.
        if (listenerPending && listener != null){
          listenerPending = false;
          listener.onMoveStart(this);
        }
        this.angle += angleStep;

        // The spin ends only when angle equals totalAngle exactly, so 360 must be a multiple of
        // angleStep. Every step set in startSpin divides it.
        if (this.angle == this.totalAngle)
          spinning = false;

        // Scale rises for the first half turn and falls for the second, in equal step counts, so
        // it returns to 1. With step 20 it peaks at 1 + 9 × 0.05 = 1.45, and every step pair in
        // startSpin gives the same peak.
        if (this.angle > totalAngle / 2) {
          scaleX -= scaleStep;
          scaleY -= scaleStep;
        } else {
          scaleX += scaleStep;
          scaleY += scaleStep;
        }

        // Intermediate steps show a random frame 0 to 5. The last step shows targetFrame, or
        // another random frame when targetFrame is -1.
        if (!spinning && targetFrame != -1)
          setFrame(targetFrame);
        else
          setFrame((int) (Math.random() * 6));
        // draw the frame rotated by the current angle
        if (angle % 360 != 0) {
          rotatedBitmap.eraseColor(Color.TRANSPARENT);
          // The matrix holds the current angle only; at the whole turn setFrame resets it, which
          // leaves the finished spin upright.
          matrix.setRotate(angle, offset + frameBitmap.getWidth() / 2, offset + frameBitmap.getHeight() / 2);
          rotatedCanvas.setMatrix(matrix);
          rotatedCanvas.drawBitmap(frameBitmap, offset, offset, paint);
        }

        // onMoveEnd is sent only after the final frame is in place.
        if (!spinning && listener != null)
          listener.onMoveEnd(this);

      }

    } else if (this.shrinking) {

      if (delay > 0) {
        delay--;
      } else {
        // The shrink pops out first: 1 → 1.2 → 0.9, then falls by 0.1 per call. A scale that
        // starts below 1 only falls.
        if (scaleX >= 1 && scaleX < 1.2f) {
          scaleY = 1.2f;
          scaleX = 1.2f;
        } else if (scaleX >= 1.2f) {
          scaleY = 0.9f;
          scaleX = 0.9f;
        } else if (scaleX > 0) {
          // From 0.9, about nine more calls bring the scale to 0. The shrink ends on the first
          // call that finds it at or below 0.
          scaleY -= 0.1f;
          scaleX -= 0.1f;
        } else if (scaleX <= 0) {
          // The piece stays at scale 0, but after notifying the listener it returns to the idle
          // frame and its seat position.
          scaleX = scaleY = 0;
          // The flag is cleared before the callback, so the listener may start another animation
          // from onMoveEnd. setFrame(-1) and updatePosition still run after the callback returns.
          shrinking = false;
          if (listener != null) {
            listener.onMoveEnd(this);
          }
          // Because updatePosition runs after the listener, it picks up any player change the
          // listener made.
          setFrame(-1);
          updatePosition();
        }
      }

    } else if (this.growing) {

      if (delay > 0) {
        delay--;
      } else {
        // Grow climbs by 0.1 from the current scale, overshoots to 1.2 and settles at 1. Float
        // rounding can leave it just under 1, which costs one extra 0.1 step before the overshoot.
        if (scaleX < 1) {
          // After a shrink the scale starts from 0, so about ten 0.1 steps bring it near 1 before
          // the overshoot.
          scaleY += 0.1f;
          scaleX += 0.1f;

        } else if (scaleX >= 1 && scaleX < 1.2f) {
          scaleY = 1.2f;
          scaleX = 1.2f;
        } else if (scaleX >= 1.2f) {
          scaleY = 1f;
          scaleX = 1f;
          // Grow always ends at exactly 1, and the flag is cleared before onMoveEnd, as in the
          // other animations.
          growing = false;
          if (listener != null) {
            listener.onMoveEnd(this);
          }
        }
      }
    }
  }

  /**
   * Reports the kind of animation last started. Only the start methods write state and nothing
   * sets it back to 0, so use isAnimating to tell whether it still runs.
   */
  public final int getState(){
    return state;
  }

  @Override
  public final void settle() {
  }

  @Override
  public final boolean isAnimating() {
    // The delay counts as animating, because the flags are set when an animation starts, not at
    // its first step.
    return spinning || shrinking || growing;
  }

  @Override
  public final int getX() {
    return this.x;
  }

  @Override
  public final int getY() {
    return this.y;
  }

  @Override
  public final int getAngle() {
    // Always 0: the spin's rotation is drawn into rotatedBitmap and never reported as the piece's
    // angle.
    return 0;
  }

  // Recalculating x and y
  public final void updatePosition(){
    // The seat is chosen by how far playerCount is ahead of round (0 to 3, the others taken modulo
    // 4). Pending board events are cleared whenever the player changes. If no branch matches, the
    // position and stack points keep their old values.
    if (board.playerCount == board.round) {
      // The comparison runs before lastPlayer is updated, so it sees the previous player.
      if (lastPlayer != board.playerCount)
        board.events.clear();

      lastPlayer = board.playerCount;
      // Every y here has BOARD_OFFSET subtracted, so the seat shifts up with that offset.
      x = 793; y = 1130 - AppResources.BOARD_OFFSET;
      stackPoint3.x = 735; stackPoint3.y = 1035 - AppResources.BOARD_OFFSET;
      stackPoint2.x = 445; stackPoint2.y = 1050 - AppResources.BOARD_OFFSET;
      stackPoint1.x = 595; stackPoint1.y = 1050 - AppResources.BOARD_OFFSET;
    } else if (board.playerCount == (board.round + 1) % 4) {
      if (lastPlayer != board.playerCount)
        board.events.clear();

      lastPlayer = board.playerCount;
      x = 793; y = 705 - AppResources.BOARD_OFFSET;
      stackPoint3.x = 735; stackPoint3.y = 800 - AppResources.BOARD_OFFSET;
      stackPoint2.x = 445; stackPoint2.y = 795 - AppResources.BOARD_OFFSET;
      stackPoint1.x = 595; stackPoint1.y = 795 - AppResources.BOARD_OFFSET;
    } else if (board.playerCount == (board.round + 2) % 4) {
      if (lastPlayer != board.playerCount)
        board.events.clear();

      lastPlayer = board.playerCount;
      x = 1047; y = 705 - AppResources.BOARD_OFFSET;
      stackPoint3.x = 1103; stackPoint3.y = 800 - AppResources.BOARD_OFFSET;
      stackPoint2.x = 1390; stackPoint2.y = 795 - AppResources.BOARD_OFFSET;
      stackPoint1.x = 1240; stackPoint1.y = 795 - AppResources.BOARD_OFFSET;
    } else if (board.playerCount == (board.round + 3) % 4) {
      if (lastPlayer != board.playerCount)
        board.events.clear();
      lastPlayer = board.playerCount;
      x = 1047; y = 1130 - AppResources.BOARD_OFFSET;
      stackPoint3.x = 1103; stackPoint3.y = 1035 - AppResources.BOARD_OFFSET;
      stackPoint2.x = 1390; stackPoint2.y = 1040 - AppResources.BOARD_OFFSET;
      stackPoint1.x = 1245; stackPoint1.y = 1040 - AppResources.BOARD_OFFSET;
    }
  }

  public final int getFrame() {
    return this.frame;
  }

  /**
   * Sets both scales to 1 without stopping a running animation, which keeps stepping from the new
   * value.
   */
  public final void resetScale() {
    scaleY = scaleX = 1;
  }


  @Override
  public final boolean hitTest(int touchX, int touchY) {
    // A new Rect is empty, so this returns false until a draw has filled hitRect.
    return hitRect.contains(touchX, touchY);
  }


  /**
   * Ignored while any animation runs. Always starts from scale 1 and angle 0, whatever grow or
   * shrink left behind.
   */
  public final void startSpin(int targetFrame, int delay){
    if (!isAnimating()){
      // Marks a spin for getState. All spin state is set here, before the first update.
      state = 3;
      this.targetFrame = targetFrame;
      this.delay = delay;

      spinning = true;
      totalAngle = 360;
      angle = 0;
      scaleY = scaleX = 1;
      listenerPending = true;
      scaleStep = 0.05f;
      angleStep = 20;
      // Steps by framesPerSecond: up to 20 → 30°, 21 to 39 → 20°, 40 to 49 → 15°, 50 and above → 10°.
      // Each divides 360, and scaleStep × (180 / angleStep) is 0.45 in every case.
      if (AppResources.framesPerSecond <= 20) {
        angleStep = 30;
        scaleStep = 0.075f;
      } else if (AppResources.framesPerSecond >= 40) {
        if (AppResources.framesPerSecond >= 50) {
          angleStep = 10;
          scaleStep = 0.025f;
        } else {
          angleStep = 15;
          scaleStep = 0.0375f;
        }
      }
    }
  }
}
