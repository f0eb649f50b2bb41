/*
 * Shows a card headed "TAKE OFF NUMBER" whose body holds a two-tab TabStrip choosing which die
 * rolls let a token leave home. The constructor picks the starting tab from
 * AppResources.PlayerSlot.takeOffNumbers, and a tap the strip handles writes the matching string
 * back to that shared field.
 */
package com.hk.quaralia.android.games.ludo.ui.panel2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.TabStrip;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class TakeOffSelectorView extends BaseWidget
{
  private Path topPath, bottomPath, borderPath;
  private RectF headerRect, bodyRect;
  private int headerColor, borderColor;
  private Paint paint;
  private TabStrip optionSelector;

  public TakeOffSelectorView(int width, int radius, Paint drawPaint)
    {
      topPath = new Path(); bottomPath = new Path(); borderPath = new Path();
      headerColor = 0xff598e96; borderColor = 0xffcccccc;
      paint = drawPaint;
      
      headerRect = new RectF();
      headerRect.top = 0; headerRect.left = 0;
      headerRect.right = headerRect.left + width;
      // The header is a fixed 85 dp and the body below it a fixed 120 dp, so getHeight3 reports
      // 205 dp scaled.
      headerRect.bottom = headerRect.top + 85 * AppResources.DENSITY_SCALE;

      // Only the header's top corners and the body's bottom corners are rounded, so the two shapes
      // read as one card.
      topPath.addRoundRect(headerRect, new float[] {radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW); topPath.close(); topPath.offset(x, y);

      bodyRect = new RectF();
      bodyRect.top = headerRect.bottom; bodyRect.left = 0;
      bodyRect.right = bodyRect.left + width;
      bodyRect.bottom = bodyRect.top + 120 * AppResources.DENSITY_SCALE;

      bottomPath.addRoundRect(bodyRect, new float[] {0, 0, 0, 0, radius, radius, radius, radius}, Path.Direction.CW); bottomPath.close(); bottomPath.offset(x, y);

      borderPath.addPath(topPath); borderPath.addPath(bottomPath); borderPath.close();

      headerRect.offset(x, y); bodyRect.offset(x, y);
      
      // A stored "1,3,5" selects the second tab, while "5" or any unrecognised value falls back to
      // the first.
      int tabIndex = AppResources.PlayerSlot.takeOffNumbers.equals("1,3,5") ? 1 : (AppResources.PlayerSlot.takeOffNumbers.equals("0,2,4") ? 2 : 0);
      optionSelector = new TabStrip(new String[] {"6 only", "2, 4 or 6"}, tabIndex, (int)bodyRect.left, (int)bodyRect.top);
      // Centres the strip inside the body.
      optionSelector.moveTo((int)(bodyRect.left + (bodyRect.width() - optionSelector.getWidth())/2f), (int)(bodyRect.top + (bodyRect.height() - optionSelector.getHeight())/2f));
    }

  @Override
  public final void setHighlighted(boolean val)
    {
    }
  @Override
  public final void draw2(Canvas c)
    {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(headerColor);
      c.drawPath(topPath, paint);
      
      paint.setShader(AppResources.WoodShader); c.drawPath(bottomPath, paint); paint.setShader(null);

      paint.setColor(0xffffffff);
      c.drawText("TAKE OFF NUMBER", headerRect.left + headerRect.width()/2f, headerRect.top + headerRect.height()/2f + Math.abs(paint.ascent()/2) - 3*AppResources.DENSITY_SCALE, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff000000);
      c.drawPath(borderPath, paint);

      optionSelector.draw(c);
    }
  @Override
  public final int getHeight3()
    {
      return (int)(headerRect.height() + bodyRect.height());
    }
  @Override
  public final void moveTo(int x, int y)
    {
      int dx = x - this.x, dy = y - this.y;
      headerRect.offset(dx, dy); bodyRect.offset(dx, dy);
      topPath.offset(dx, dy); bottomPath.offset(dx, dy); borderPath.offset(dx, dy);
      // The strip moves by the same delta as the card, so it stays centred.
      optionSelector.moveTo(dx + optionSelector.getX(), dy + optionSelector.getY());
      this.x = x; this.y = y;
    }
  @Override
  public final void setTouchPoint(int x, int y)
    {
      // Touch points reach the strip only while enabled, matching the check in onTap.
      if (enabled) optionSelector.setTouchPoint(x, y);
    }
  public final boolean onTap(int x, int y)
    {
      // A disabled view rejects taps without touching the strip.
      if (!enabled) return false;
      boolean result = optionSelector.handleTap(x, y);
      if (result)
      {
        int selectedIndex = optionSelector.getSelectedIndex();
        // die faces are stored zero-based
        switch(selectedIndex)
        {
          // Face index 5 is a six, so this tab allows only a six; "1,3,5" stands for two, four or
          // six.
          case 0: AppResources.PlayerSlot.takeOffNumbers = "5"; break;
          case 1: AppResources.PlayerSlot.takeOffNumbers = "1,3,5"; break;
          case 2: AppResources.PlayerSlot.takeOffNumbers = "0,2,4"; break;
        }
      }
      return result;
    }
  @Override
  public final void setSelectedState(boolean val)
    {
    }
}
