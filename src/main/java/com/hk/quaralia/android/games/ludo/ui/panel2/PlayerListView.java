/*
 * Shows a card with a "PLAYERS" header and four TokenSelector rows, one per seat, laid out in the
 * constructor and re-stacked by relayout. Editing requires GamesManager.resolving together with
 * session status 4: only then are touches forwarded and taps accepted, and otherwise draw2 dims
 * the body. A tap handled by a row writes that row's choice into
 * AppResources.PlayerSlot.playerTypes and records the row in selectedIndex.
 */
package com.hk.quaralia.android.games.ludo.ui.panel2;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.TokenSelector;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class PlayerListView extends BaseWidget
{
  private TokenSelector[] players;
  private Path headerPath, bodyPath, borderPath;
  private RectF headerRect, bodyRect;
  private int headerColor, borderColor;
  private float radius;
  private int gap, selectedIndex;
  private Paint paint;

  public PlayerListView(Activity activity, Handler handler, int radius, int width, int gap, Paint p)
    {
      players = new TokenSelector[4];
      headerPath = new Path(); bodyPath = new Path(); borderPath = new Path();
      this.radius = 0;

      paint = p;
      headerColor = 0xff598e96; borderColor = 0xffcccccc;
      this.gap = gap; this.radius = radius;
      int contentHeight = gap;

      for (int i = 0; i < players.length; i++)
      {
        // Rows are placed as if all were the same height. With gap 10 and rows 50 tall, seats 0, 1
        // and 2 start at y+10, y+70 and y+130.
        int playerY = y + gap;
        if (i > 0) playerY += (players[i-1].getHeight() + gap) * i;
        players[i] = new TokenSelector(activity, handler, "AI", "Human", "Off", i, x + width, playerY, false, this);
        // Body height is one leading gap plus each row and its gap, e.g. 10 + 4 × 60 = 250 for the
        // rows above.
        contentHeight += players[i].getHeight() + gap;
      }
      // Card width is the first row's right extent plus a 40 dp margin, and the header and body
      // share it.
      int headerWidth = players[0].getRightExtent() + (int)(40*AppResources.DENSITY_SCALE);
      
      headerRect = new RectF();
      headerRect.top = 0; headerRect.left = 0;
      headerRect.right = headerRect.left + headerWidth;
      headerRect.bottom = headerRect.top + 85 * AppResources.DENSITY_SCALE;

      // The corner arrays round only the header's top and the body's bottom, so the two shapes
      // join into one card.
      headerPath.addRoundRect(headerRect, new float[] {radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW); headerPath.close();

      bodyRect = new RectF();
      bodyRect.top = headerRect.bottom; bodyRect.left = 0;
      bodyRect.right = bodyRect.left + headerRect.width();
      bodyRect.bottom = bodyRect.top + contentHeight;

      bodyPath.addRoundRect(bodyRect, new float[] {0, 0, 0, 0, radius, radius, radius, radius}, Path.Direction.CW); bodyPath.close();
      borderPath.addPath(headerPath); borderPath.addPath(bodyPath); borderPath.close();
      
      headerPath.offset(x, y); bodyPath.offset(x, y); borderPath.offset(x, y);
      headerRect.offset(x, y); bodyRect.offset(x, y);

      // Rows were placed relative to the card, so they are pushed down by the body's top to sit
      // below the header.
      for (int i = 0; i < players.length; i++)
        players[i].moveTo(players[i].getX(), (int)(players[i].getY() + bodyRect.top));
    }

  @Override
  public final void setHighlighted(boolean val)
    {
    }

  public final TokenSelector getPlayer(int i)
    {
      return players[i];
    }
  public final int getPlayerType(int i)
    {
      return players[i].getPanel().getSelectedIndex();
    }
  /**
   * Each seat index must be 0 to 3; only those rows are asked to redraw.
   */
  public final void resetSeats(int ...seats)
    {
      for (int i = 0; i < seats.length; i++)
        players[seats[i]].requestRedraw();
    }
  @Override
  public final void draw2(Canvas c)
    {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(headerColor); c.drawPath(headerPath, paint);
      paint.setShader(AppResources.WoodShader); c.drawPath(bodyPath, paint); paint.setShader(null);

      paint.setColor(0xffffffff);
      c.drawText("PLAYERS", headerRect.left + headerRect.width()/2f, headerRect.top + headerRect.height()/2f + Math.abs(paint.ascent()/2) - 3*AppResources.DENSITY_SCALE, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff000000);
      c.drawPath(borderPath, paint);

      for (int i = 0; i < players.length; i++)
        players[i].draw(c);

      // dim the list while it cannot be edited
      if (!(GamesManager.resolving && AppResources.GameSession.status == 4))
      {
        paint.setColor(0xff444444);
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(0xa0);
        c.drawPath(bodyPath, paint); paint.setAlpha(0xff);
      }
    }

  @Override
  public final int getHeight3()
    {
      return (int)(headerRect.height() + bodyRect.height());
    }
  public final int getWidth()
    {
      return (int)headerRect.width();
    }
  public final boolean isDisabled()
    {
      // The first row's alternate layout counts as disabling the whole list, and relayout then
      // does nothing.
      return players[0].isAlternateLayout();
    }
  /**
   * Puts every row back into its full layout and stacks rows 1 to 3 under row 0 with one gap
   * between each. It then rebuilds the body and border so the body ends one gap below the last
   * row, while the header keeps its shape. The body takes the header's already moved left edge, so
   * no extra offset is needed.
   */
  public final void relayout()
    {
      if (isDisabled()) return;
      for (int i = 0; i < players.length; i++)
        players[i].leaveCompactLayout();

      int yOff = players[0].getY() + players[0].getHeight();

      for (int i = 1; i < players.length; i++)
      {
        yOff += gap;
        players[i].moveTo(players[i].getX(), yOff);
        yOff += players[i].getHeight();
      }
      bodyRect = new RectF();
      bodyRect.top = headerRect.bottom; bodyRect.left = headerRect.left;
      bodyRect.right = bodyRect.left + headerRect.width();
      bodyRect.bottom = players[players.length-1].getY() + players[players.length-1].getHeight() + gap;

      bodyPath.reset(); bodyPath.addRoundRect(bodyRect, new float[] {0, 0, 0, 0, radius, radius, radius, radius}, Path.Direction.CW); bodyPath.close();
      borderPath.reset(); borderPath.addPath(headerPath); borderPath.addPath(bodyPath); borderPath.close();
    }

  public final int getSelectedIndex()
    {
      return selectedIndex;
    }
  @Override
  public final void moveTo(int x, int y)
    {
      // Shifts every shape and row by the change in position instead of rebuilding, which keeps
      // the precomputed layout intact.
      int dx = x - this.x, dy = y - this.y;
      headerRect.offset(dx, dy); bodyRect.offset(dx, dy);
      headerPath.offset(dx, dy); bodyPath.offset(dx, dy); borderPath.offset(dx, dy);

      for (int i = 0; i < players.length; i++)
        players[i].moveTo(players[i].getX() + dx, players[i].getY() + dy);

      this.x = x; this.y = y;
    }
  @Override
  public final void setTouchPoint(int x, int y)
    {
      if (GamesManager.resolving && AppResources.GameSession.status == 4 && enabled)
      {
        touchX = x;
        touchY = y;
        
        for (int i = 0; i < players.length; i++)
          players[i].setTouchPoint(x, y);
      }
    }
  public final boolean onTap(int x, int y)
    {
      // Reset on every tap, so it is -1 whenever no row took the tap.
      selectedIndex = -1;
      if (GamesManager.resolving && AppResources.GameSession.status == 4 && enabled)
        for (int i = 0; i < players.length; i++)
        if (players[i].handleTouchUp(x, y))
        {
          AppResources.PlayerSlot.playerTypes[i] = players[i].getPanel().getSelectedIndex();
          selectedIndex = i;
          return true;
        }
      return false;
    }
  @Override
  public final void setSelectedState(boolean val)
    {
      // Selecting does nothing; deselecting releases every row.
      if (val) return;
      for (int i = 0; i < players.length; i++)
        players[i].release();
    }
}
