package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

/**
 * Animated piece with a shared pulse and a rotating overlay.
 *
 * <h3>Design intent</h3>
 * <p>A subclass of {@link SpriteBase} adding pulse behavior and overlay rotation.
 * The pulse scale is static, so all pulsing pieces scale in sync; the static
 * {@link #requestPulseStep()} method requests the next pulse step. At render time
 * the piece is drawn into a pre-allocated buffer bitmap, which is then rendered via
 * the parent {@link SpriteBase#render} pipeline.</p>
 *
 * <h3>Pulse algorithm</h3>
 * <ul>
 *   <li>Pulses oscillate in the range [1.0, 1.04]: on each request step, the scale
 *       increases or decreases by 0.002, alternating via the {@code pulseRising} flag.</li>
 *   <li>A pulse sets both {@code scaleX} and {@code scaleY} to the current
 *       {@code pulseScaleX}.</li>
 *   <li>A selected and dimmed piece is scaled down by {@code pulseAmount} (0.04).</li>
 * </ul>
 *
 * <h3>Overlay rotation</h3>
 * <p>{@link #rotateTo} sets the destination angle; every second render advances
 * the current angle by 15 degrees. The overlay is rotated via a {@code Matrix} and drawn
 * into the buffer bitmap.</p>
 *
 * @see SpriteBase
 * @see BouncePiece
 */
public final class PulsePiece extends SpriteBase
{
  /** Shared flag indicating that a pulse step has been requested for this frame. */
  private static boolean stepRequested;
  /** Current pulse scale, used for both axes. */
  private static float pulseScaleX;
  /** Initial y scale taken in the constructor. */
  private static float pulseScaleY;
  /** Pulse direction flag: alternates the scale reduction and increase. */
  private static boolean pulseRising         = false;
                 private Bitmap spinSource;
                 private Bitmap buffer;
                 private Bitmap spinImage;
                 private Bitmap altBase;
                 private Bitmap altOverlay;
                 private Canvas bufferCanvas;
                 private String label;
                 private boolean pulses;
                 private boolean useAlt;
                 private boolean selected;
                 private boolean dimmed;
                 private int frameCount;
                 private int targetAngle;
                 private int currentAngle;
  /** Current lifecycle state. */
  private int state        = 0;
  /**
   * Reduction amount for the dimmed piece (fraction of 1.0).
   */
  private float pulseAmount = 0.04f;

  /**
   * Initializes a pulse piece and allocates a mutable copy of the base image as buffer.
   *
   * @param bitmap     the piece base image
   * @param spinSource the overlay bitmap, or null if there is none
   * @param x          initial center x coordinate
   * @param y          initial center y coordinate
   * @param scaleX     initial scale factor for the x axis
   * @param scaleY     initial scale factor for the y axis
   * @param visible    initial visibility flag
   * @param pulses     whether this piece participates in pulse animation
   * @param paint      shared Paint instance
   */
  public PulsePiece(Bitmap bitmap, Bitmap spinSource, int x, int y, float scaleX, float scaleY, boolean visible, boolean pulses, Paint paint) {
    super(bitmap, x, y, scaleX, scaleY, visible, paint);
    // The pulse scale is static, so each new piece resets it for all pieces to its own initial x
    // scale.
    pulseScaleX = this.scaleX;
    pulseScaleY = this.scaleY;
    this.pulses = pulses;
    // A mutable copy the size of the base image. Every layer is composed here on each render.
    buffer = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    this.spinSource = spinSource;
    bufferCanvas = new Canvas(buffer);
  }

  /** Marks that a pulse step should occur during this frame. */
  public static void requestPulseStep() {
    stepRequested = true;
  }

  public final void rotateTo(int targetAngle) {
    this.targetAngle = targetAngle;
  }

  public final void setAlternateImages(Bitmap altBase, Bitmap altOverlay) {
    this.altBase = altBase;
    this.altOverlay = altOverlay;
  }

  /**
   * Draws the piece into the buffer, rotates the overlay around the center, advances
   * the pulse scale on request, applies it during non-animating states, and renders via super.
   */
  @Override
  public final void render(Canvas canvas, Rect clipRect, float globalScale, int alpha) {
    // bitmap is swapped for the buffer only for super.render and restored at the end, so the base
    // image stays the source on every render.
    Bitmap savedBitmap = bitmap;
    buffer.eraseColor(0);
    if (useAlt) {
      bufferCanvas.drawBitmap(altBase, 0, 0, paint);
    } else {
      bufferCanvas.drawBitmap(bitmap, 0, 0, paint);
    }
    if (spinSource != null) {
      Bitmap spinFrame;
      // Until the first rotation the unrotated overlay is drawn, or the alternate one when useAlt
      // is set. Rotated images are always cut from spinSource.
      if (spinImage == null) {
        spinFrame = useAlt ? altOverlay : spinSource;
      } else {
        spinFrame = spinImage;
      }
      // Centred in the buffer. Rotated images are larger than the source, and any part beyond the
      // buffer is clipped.
      bufferCanvas.drawBitmap(spinFrame,
        (bufferCanvas.getWidth() - spinFrame.getWidth()) / 2,
        (bufferCanvas.getHeight() - spinFrame.getHeight()) / 2, paint);
      // One 15° step every second render toward targetAngle. The target is reached only when it
      // differs by a multiple of 15. The modulo keeps the sign, so 0 - 15 gives -15.
      if (++frameCount % 2 == 0 && currentAngle != targetAngle) {
        currentAngle = (currentAngle + (targetAngle > currentAngle ? 15 : -15)) % 360;
        // The previous rotated image is recycled before it is replaced. spinSource itself is kept.
        if (spinImage != spinSource && spinImage != null) {
          spinImage.recycle();
        }
        matrix.reset();
        matrix.postRotate(currentAngle);
        spinImage = Bitmap.createBitmap(spinSource, 0, 0, spinSource.getWidth(), spinSource.getHeight(), matrix, true);
      }
    }
    if (label != null) {
      // A baseline at half height + half |ascent| - descent places the glyphs around the vertical
      // centre.
      bufferCanvas.drawText(label, bitmap.getWidth() / 2,
        bitmap.getHeight() / 2 + Math.abs(paint.ascent() / 2) - paint.descent(), paint);
    }
    if (selected && dimmed) {
      // Multiplying by mid grey roughly halves every channel, darkening the whole buffer including
      // the label.
      bufferCanvas.drawColor(0xff808080, PorterDuff.Mode.MULTIPLY);
    }
    bitmap = buffer;
    // One shared request moves the pulse one step, and the first piece rendered after the request
    // consumes it, so the rate does not grow with the piece count. The pulse swings between 1 and
    // 1.04 in steps of 0.002, 20 steps each way.
    if (stepRequested) {
      // Decrease scale toward 1.0
      if (!pulseRising) {
        pulseScaleX -= 0.002f;

        if (pulseScaleX <= 1) {
          pulseRising = true;
        }
      }
      // Scale up from 1.0
      else {
        pulseScaleX += 0.002f;
        // Max scale 1.04
        if (pulseScaleX >= 1.04f) {
          // Switch to decrease scale
          pulseRising = false;
        }
      }

      stepRequested = false;
    }
    // If not animating
    if (!isAnimating() && pulses) {

      scaleX = pulseScaleX;
      scaleY = pulseScaleX;

      // Shrink a selected, dimmed piece slightly
      if (selected && dimmed) {
        scaleX -= pulseAmount;
        scaleY -= pulseAmount;
      }
    }
    // Enlarge a selected, dimmed piece that does not pulse while it is drawn
    if (!pulses && dimmed && selected) {
      // A temporary 0.1 enlargement, undone right after super.render so the stored scale does not
      // grow on every render.
      scaleX += 0.1f;
      scaleY = scaleX;
    }
    super.render(canvas, clipRect, globalScale, alpha);
    if (!pulses && dimmed && selected) {
      scaleX -= 0.1f;
      scaleY = scaleX;
    }
    bitmap = savedBitmap;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  @Override
  public final void draw(Canvas canvas, Rect clipRect, float globalScale) {
    render(canvas, clipRect, globalScale, 255);
  }

  /**
   * Triggers the appear animation: sets the state, scale to 0, makes the piece
   * visible, and enqueues move frames if no frames already exist.
   */
  public final void slideOut(int fromX, int fromY, int toX, int toY) {
    this.state = 1;
    this.scaleY = 0f;
    this.scaleX = 0f;
    this.visible = true;
    // When frames are already queued, only the state, the zero scale and the visibility change.
    if (this.frames.size() == 0) {
      queueMoveFrames(fromX, fromY, toX, toY, 0.4f, 1f);
    }
  }

  /**
   * Triggers the disappear animation: sets the state and enqueues move frames scaling
   * from 1.0 to 0.4 if no frames already exist.
   */
  public final void slideIn(int fromX, int fromY, int toX, int toY) {
    this.state = 2;

    if (this.frames.size() == 0) {
      queueMoveFrames(fromX, fromY, toX, toY, 1f, 0.4f);
    }
  }

  @Override
  public final void release() {
    // Also recycles spinSource, altBase and altOverlay, which were passed in from outside.
    super.release();

    // Recycle
    if (buffer != null && !buffer.isRecycled()) {
      buffer.recycle();
      buffer = null;
    }
    if (spinSource != null && !spinSource.isRecycled()) {
      spinSource.recycle();
      spinSource = null;
    }
    if (spinImage != null && !spinImage.isRecycled()) {
      spinImage.recycle();
      spinImage = null;
    }
    if (altBase != null && !altBase.isRecycled()) {
      altBase.recycle();
      altBase = null;
    }
    if (altOverlay != null && !altOverlay.isRecycled()) {
      altOverlay.recycle();
      altOverlay = null;
    }
  }

  /**
   * Hides the piece when it is in the disappear state.
   */
  @Override
  public final void settle() {
    // Only the disappear state hides the piece. The appear state leaves it visible.
    if (this.state == 2)
      this.visible = false;
  }

  /**
   * @return {@code true} if the frames queue is non-empty.
   */
  @Override
  public final boolean isAnimating() {
    return frames.size() > 0;
  }

  public final boolean isChecked() {
    return useAlt;
  }

  public final int getTargetRotation() {
    return targetAngle;
  }

  public final int getRotation() {
    return currentAngle;
  }

  public final boolean isPressed() {
    return dimmed;
  }

  public final boolean isTouched() {
    return selected;
  }

  public final void setChecked(boolean altImage) {
    useAlt = altImage;
  }

  public final void setPressed(boolean dimmed) {
    this.dimmed = dimmed;
  }

  public final void setTouched(boolean selected) {
    this.selected = selected;
  }
}
