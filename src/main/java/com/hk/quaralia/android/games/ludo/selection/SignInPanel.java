/*
 * Shows a rounded card with an icon and wrapped explanatory text for one of four sign-in states,
 * and reports taps on the icon. setState records the new state, updates the auto sign-in flag in
 * Settings2 and persists it through GameStore when the flag changes, then calls updateContent.
 * updateContent reloads the icon and rebuilds the text layout and all geometry at the current x
 * and y, and the text shown is chosen by state. draw2 draws a coloured ring only for the signed-in
 * and signed-out states, and spins the icon 10 degrees per frame while syncing.
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;

public final class SignInPanel extends BaseWidget {
  private static String signedOutText = "Sign in to share your token collection and achievements across all your devices. Tap icon to sign in.";
  private static String signedInText = "You have signed in with Google, your token collection and achievements are now shared across all your devices. Tap icon to sign out.";
  private static String errorText = "Couldn't reach Google servers, local data may be out of date. Unlocked new tokens and achievements will be saved locally and sync with servers next time. Tap icon to retry.";
  private static String syncingText = "Connecting Google servers...";
  /**
   * States are plain ints; updateContent and draw2 treat any value outside 2 to 4 as signed out,
   * and setState turns auto sign-in off for it.
   */
  private static final int STATE_SIGNED_OUT = 1;
  private static final int STATE_SIGNED_IN = 2;
  private static final int STATE_ERROR = 3;
  private static final int STATE_SYNCING = 4;
  private RectF outerRect = new RectF();
  private RectF iconRect = new RectF();
  private Bitmap icon;
  private Path outerPath = new Path();
  private Path outlinePath = new Path();
  private Path iconRingPath = new Path();
  private StaticLayout textLayout;
  private Paint paint;
  private TextPaint textPaint;
  private int state;
  private int previousState;
  private int activeColor;
  private int borderColor;
  private String text;
  private int width;
  private float cornerRadius;
  private Context context;
  private boolean dirty = false;
  private int angle = 0;

  public SignInPanel(Context context, String text, int width, int radius,
      Paint paint, TextPaint textPaint) {
    this.context = context;
    this.width = width;
    this.cornerRadius = radius;
    this.activeColor = 0xFF598E96;
    this.borderColor = 0xFFCCCCCC;
    this.text = text;
    this.state = STATE_SIGNED_OUT;
    this.paint = paint;
    this.textPaint = textPaint;
    updateContent();
  }

  /**
   * The previous icon is recycled before the state's icon is loaded, so only one icon bitmap is
   * held at a time.
   */
  private void updateContent() {
    if (icon != null) {
      icon.recycle();
    }
    String text = null;
    switch (state) {
    case STATE_SIGNED_IN:
      icon = AppResources.loadBitmap(context, "images/signout_icon.png",
          AppResources.DENSITY_SCALE * 0.8f);
      text = signedInText;
      break;
    case STATE_ERROR:
      icon = AppResources.loadBitmap(context, "images/warning_icon.png",
          AppResources.DENSITY_SCALE * 0.8f);
      text = errorText;
      break;
    case STATE_SYNCING:
      icon = AppResources.loadBitmap(context, "images/sync_icon.png",
          AppResources.DENSITY_SCALE * 0.8f);
      text = syncingText;
      break;
    case STATE_SIGNED_OUT:
    default:
      icon = AppResources.loadBitmap(context, "images/gplus_icon.png",
          AppResources.DENSITY_SCALE * 0.8f);
      text = signedOutText;
      break;
    }
    // The icon box is a square of 1.2 times the icon's longer side.
    int size = Math.max(icon.getHeight(), icon.getWidth());
    // Text width is the panel width minus the icon box minus 80 dp; for example, width 600, scale
    // 1 and a 50 px icon give 600 - 60 - 80 = 460.
    textLayout = new StaticLayout(text, textPaint,
        (int) (width - size * 1.2f - 80 * AppResources.DENSITY_SCALE),
        Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);

    // Build outer border path.
    outerRect.top = 0;
    outerRect.left = 0;
    outerRect.right = outerRect.left + width;
    // The card height is the larger of the icon box and the text height, plus 40 dp of padding.
    outerRect.bottom = outerRect.top
        + Math.max(size * 1.2f, textLayout.getHeight()) + 40
        * AppResources.DENSITY_SCALE;
    outerPath.reset();
    outerPath.addRoundRect(outerRect, new float[] { cornerRadius,
        cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
        cornerRadius, cornerRadius }, Path.Direction.CW);
    outerPath.close();
    // The geometry is built at the origin and then shifted to the current x and y, so a rebuild
    // after moveTo lands in the right place.
    outerPath.offset(x, y);
    outerRect.offset(x, y);
    // The icon box is centred vertically and placed 40 dp from the card's left edge.
    iconRect.top = outerRect.top + (outerRect.height() - size * 1.2f) / 2;
    iconRect.left = outerRect.left + 40 * AppResources.DENSITY_SCALE;
    iconRect.bottom = iconRect.top + size * 1.2f;
    iconRect.right = iconRect.left + size * 1.2f;
    iconRingPath.reset();
    iconRingPath.addRoundRect(iconRect, new float[] { cornerRadius / 2,
        cornerRadius / 2, cornerRadius / 2, cornerRadius / 2,
        cornerRadius / 2, cornerRadius / 2, cornerRadius / 2,
        cornerRadius / 2 }, Path.Direction.CW);
    iconRingPath.close();
    outlinePath.reset();
    outlinePath.addPath(outerPath);
  }

  /**
   * Updates the sign-in state, stores the auto sign-in setting when it
   * changes and rebuilds the icon and text.
   */
  public void setState(int pState) {
    // previousState is overwritten even when the state does not change; nothing is rebuilt in that
    // case.
    previousState = state;
    state = pState;
    if (previousState != state) {
      // If signed in
      boolean saveSetting = false;
      // The error state keeps auto sign-in on, just as signed in does; syncing leaves the flag
      // untouched.
      if (pState == STATE_SIGNED_IN || pState == STATE_ERROR) {
        // Turn auto sign-in on.
        if (!Settings2.autoSignIn) {
          Settings2.autoSignIn = true;
          saveSetting = true;
        }
      } else if (pState == STATE_SYNCING) {
        // nothing to do.
      } else {
        // Turn auto sign-in off on sign out.
        if (Settings2.autoSignIn) {
          Settings2.autoSignIn = false;
          saveSetting = true;
        }
      }

      if (saveSetting) {
        // Persisted only when the flag actually flipped, as "Y" or "N".
        GameStore.putLookup(context, "is_auto_sign_in_gplus",
            Settings2.autoSignIn ? "Y" : "N");
      }
      updateContent();
    }
  }

  @Override
  public void setHighlighted(boolean highlighted) {
  }

  @Override
  public void draw2(Canvas canvas) {
    // Draw background
    paint.setStyle(Paint.Style.FILL);
    // The card background uses borderColor, and the active colour plays no part here.
    paint.setColor(borderColor);
    canvas.drawPath(outerPath, paint);

    // Draw the ring behind the icon.
    switch (state) {
    case STATE_SIGNED_IN:
      paint.setColor(0xFF444444);
      canvas.drawPath(iconRingPath, paint);
      break;
    case STATE_ERROR:
      break;
    case STATE_SYNCING:
      break;
    case STATE_SIGNED_OUT:
    default:
      paint.setColor(0xFFD34836);
      canvas.drawPath(iconRingPath, paint);
      break;
    }

    // Draw the text
    canvas.save();
    // Text starts 20 dp to the right of the icon box and is centred vertically, then moved down 5
    // dp.
    canvas.translate(iconRect.right + 20 * AppResources.DENSITY_SCALE, outerRect.top
        + (outerRect.height() - textLayout.getHeight()) / 2
        + 5 * AppResources.DENSITY_SCALE);
    // The layout draws with the same TextPaint passed to the constructor, so its colour is set
    // right before drawing.
    textPaint.setColor(0xFF444444);
    textLayout.draw(canvas);
    canvas.restore();

    // Draw outline
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFF000000);
    canvas.drawPath(outlinePath, paint);

    // Draw icon, spinning while connecting
    if (!icon.isRecycled()) {
      if (state == STATE_SYNCING) {
        // The angle wraps to 0 on reaching 360, so one full turn takes 36 frames.
        angle += 10;
        if (angle >= 360) {
          angle = 0;
        }
        AppResources.RotateMatrix.reset();
        // The pivot works out to the centre of the icon box, where the icon is drawn centred.
        AppResources.RotateMatrix.setRotate(angle, iconRect.left + (iconRect.width() - icon.getWidth()) / 2 + icon.getWidth() / 2, iconRect.top
            + (iconRect.height() - icon.getHeight()) / 2 + icon.getHeight() / 2);
        // setMatrix replaces the canvas's whole matrix for the draw, and null then restores the
        // identity.
        canvas.setMatrix(AppResources.RotateMatrix);
        canvas.drawBitmap(icon, iconRect.left + (iconRect.width() - icon.getWidth()) / 2, iconRect.top
            + (iconRect.height() - icon.getHeight()) / 2, paint);
        canvas.setMatrix(null);
      } else {
        canvas.drawBitmap(icon, iconRect.left + (iconRect.width() - icon.getWidth()) / 2, iconRect.top
            + (iconRect.height() - icon.getHeight()) / 2, paint);
      }
    }
  }

  @Override
  public int getHeight3() {
    // Matches the card height computed in updateContent.
    return (int) outerRect.height();
  }

  public int getState() {
    return state;
  }

  @Override
  public void moveTo(int toX, int toY) {
    int dx = toX - x;
    int dy = toY - y;
    outerRect.offset(dx, dy);
    iconRect.offset(dx, dy);
    outerPath.offset(dx, dy);
    outlinePath.offset(dx, dy);
    iconRingPath.offset(dx, dy);
    x = toX;
    y = toY;
  }

  @Override
  public void setTouchPoint(int touchX, int touchY) {
    if (enabled) {
      this.touchX = touchX;
      this.touchY = touchY;
    }
  }

  /**
   * A tap counts only if both the press stored by setTouchPoint and this release are inside the
   * icon box and the panel is enabled.
   */
  public boolean isIconTapped(int upX, int upY) {
    return enabled && iconRect.contains(touchX, touchY)
        && iconRect.contains(upX, upY);
  }

  @Override
  public void setSelectedState(boolean selected) {
    if (!selected) {
      // After this the icon is not drawn until updateContent loads a new one.
      icon.recycle();
    }
  }

  public void setLayer(int layer) {
    // Writes the inherited mode field directly.
    mode = layer;
  }
}
