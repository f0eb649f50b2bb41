/*
 * Shows a rounded status card for the game-services connection. computeState derives the state
 * from GamesManager.resolving and the session status. draw2 recomputes it each frame and, only
 * when it changes, calls rebuildLayout to reload the icon, text and shapes. A tap on the icon in
 * the error state retries the connection and the inventory query, while the connecting state turns
 * its icon a step per frame.
 */
package com.hk.quaralia.android.games.ludo.ui.panel2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class ConnectionStatusView extends BaseWidget
{
  private static String errorText = "Couldn't reach Google servers. Tap icon to retry.", connectingText = "Connecting Google servers...";
  /**
   * state starts at -1, which matches no computed state; angle is the spinner's rotation in
   * degrees.
   */
  private int state, width, angle;
  private Path bgPath;
  private RectF bgRect;
  private int bgColor;
  private Path borderPath, iconPath;
  private RectF iconRect;
  private Bitmap icon;
  private StaticLayout textLayout;
  private Context context;
  private float radius;
  private Paint paint;
  private TextPaint textPaint;

  public ConnectionStatusView(Context context, int width, int radius, Paint drawPaint, TextPaint textPaint)
    {
      state = -1; bgPath = new Path(); bgRect = new RectF();
            borderPath = new Path(); iconPath = new Path(); iconRect = new RectF();

      this.angle = 0;
      this.context = context;
      this.width = width;
      this.radius = radius;
      bgColor = 0xffcccccc;
      paint = drawPaint;
      this.textPaint = textPaint;
      
      state = computeState();
      rebuildLayout();
    }

  /**
   * Builds the geometry at the origin and then offsets it by the current x and y, so it matches
   * the position whenever it runs. When hidden it returns early and keeps the last geometry; if
   * the view starts hidden, bgRect stays empty and getHeight3 reports 0.
   */
  private void rebuildLayout()
    {
      String text;

      // The old bitmap is freed before any reload. In state 5 the icon stays null, which is safe
      // because draw2 returns before using it.
      if (icon != null) { icon.recycle(); icon = null; }
      switch(state)
      {
        case 3: icon = AppResources.loadBitmap(context, "images/warning_icon.png", (.8f*AppResources.DENSITY_SCALE)); text = errorText; break;
        case 4: icon = AppResources.loadBitmap(context, "images/sync_icon.png", (.8f*AppResources.DENSITY_SCALE)); text = connectingText;  break;

        default: return;
      }

      // The icon box is 1.2 times the bitmap's larger side, and the text gets what remains after
      // the box and 80 dp of padding. For example, width 600, a 50x40 bitmap and scale 1 give a 60
      // px box and 460 px for text.
      float iconSize = 1.2f * Math.max(icon.getHeight(), icon.getWidth());
      int maxTextWidth = (int)(width - iconSize - 80 * AppResources.DENSITY_SCALE);
      textLayout = new StaticLayout(text, textPaint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.f, false);

      bgRect.top = 0; bgRect.left = 0;
      bgRect.right = bgRect.left + width;
      // Card height is the taller of icon box and text, plus 40 dp.
      bgRect.bottom = bgRect.top + Math.max(iconSize, textLayout.getHeight()) + 40*AppResources.DENSITY_SCALE;

      bgPath.reset(); bgPath.addRoundRect(bgRect, new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW); bgPath.close();
      bgPath.offset(x, y); bgRect.offset(x, y);

      iconRect.top = bgRect.top + (bgRect.height() - iconSize)/2f; iconRect.left = bgRect.left + 40*AppResources.DENSITY_SCALE;
      iconRect.bottom = iconRect.top + iconSize; iconRect.right = iconRect.left + iconSize;

      iconPath.reset();
      iconPath.addRoundRect(iconRect, new float[] {radius/2f, radius/2f, radius/2f, radius/2f, radius/2f, radius/2f, radius/2f, radius/2f}, Path.Direction.CW);
      iconPath.close();

      borderPath.reset(); borderPath.addPath(bgPath);
    }

  // 3: connection failed, 4: connecting, 5: hidden
  private static int computeState()
    {
      // Resolving with session status 4 hides the card, and resolving with any status other than
      // 1, 2 or 4 gives the error state. Anything else, including not resolving, shows connecting.
      // For example, resolving with status 3 gives 3, and resolving with status 1 gives 4.
      return (GamesManager.resolving && AppResources.GameSession.status == 4 ? 5 : (GamesManager.resolving && AppResources.GameSession.status != 1 && AppResources.GameSession.status != 2 ? 3 : 4));
    }
 
  @Override
  public final void setHighlighted(boolean val)
    {
    }
  @Override
  public final void setEnabled(boolean val)
    {
    }
  @Override
  public final void draw2(Canvas c)
    {
      // Rebuilding only on a change keeps each frame cheap while the card still follows the shared
      // flags.
      if (computeState() != state) { state = computeState(); rebuildLayout(); }
      if (state == 5) return;
      
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(bgColor);
      c.drawPath(bgPath, paint);

      c.save();
      // Text starts 20 dp right of the icon box, centred vertically and nudged 5 dp down.
      c.translate(iconRect.right + 20*AppResources.DENSITY_SCALE, bgRect.top + (bgRect.height() - textLayout.getHeight())/2f + 5*AppResources.DENSITY_SCALE);
      textPaint.setColor(0xff444444); textLayout.draw(c);
      c.restore();

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff000000);
      c.drawPath(borderPath, paint);

      if (icon.isRecycled()) return;
      if (state == 4)
      {
        // Ten degrees per frame, wrapping to 0, so one full turn takes 36 frames.
        angle = (angle + 10) >= 360 ? 0 : angle + 10;
        AppResources.RotateMatrix.reset(); AppResources.RotateMatrix.setRotate(angle, iconRect.left + (iconRect.width() - icon.getWidth())/2f + icon.getWidth()/2, iconRect.top + (iconRect.height() - icon.getHeight())/2f + icon.getHeight()/2);
        // setMatrix replaces the canvas's whole matrix, so it is reset with setMatrix(null)
        // straight after drawing.
        c.setMatrix(AppResources.RotateMatrix);
        c.drawBitmap(icon, iconRect.left + (iconRect.width() - icon.getWidth())/2f, iconRect.top + (iconRect.height() - icon.getHeight())/2f, paint);
        c.setMatrix(null);
      }
      else c.drawBitmap(icon, iconRect.left + (iconRect.width() - icon.getWidth())/2f, iconRect.top + (iconRect.height() - icon.getHeight())/2f, paint);
    }

  @Override
  public final boolean isSelectable()
    {
      return state != 5;
    }
  @Override
  public final int getHeight3()
    {
      return (int)bgRect.height();
    }
  @Override
  public final void moveTo(int x, int y)
    {
      int dx = x - this.x, dy = y - this.y;
      bgRect.offset(dx, dy);
      iconRect.offset(dx, dy);
      bgPath.offset(dx, dy);
      borderPath.offset(dx, dy);
      iconPath.offset(dx, dy);
      this.x = x; this.y = y;
    }
  @Override
  public final void setTouchPoint(int x, int y)
    {
      if (!enabled) return;
      this.touchX = x;
      this.touchY = y;
    }
  public final boolean onTap(int x, int y)
    {
      // Both the press and the release must land in the icon box, so a press that drifts off the
      // icon does nothing.
      if (iconRect.contains(touchX, touchY) && iconRect.contains(x, y))
      {
        // Any tap on the icon is consumed, but only the error state retries.
        if (state == 3)
        {
          if (!GamesManager.resolving && !GamesManager.appStateClient.isConnected()) GamesManager.appStateClient.connect();
          if (AppResources.GameSession.status == 3) AppResources.GameSession.queryInventory();
        }
        return true;
      }
      return false;
    }
  @Override
  public final void setSelectedState(boolean val)
    {
    }
}
