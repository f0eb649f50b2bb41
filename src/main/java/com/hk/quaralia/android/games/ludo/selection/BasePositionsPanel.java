/*
 * Draws a panel with a header titled "BASE POSITION" over a wood-shaded body that holds a row of
 * four square tiles, and lets a tap choose one of them. buildPaths computes the header, body and
 * tile geometry once, from the width, the corner radius and the density scale. draw2 renders from
 * those cached paths and rects, and moveTo shifts all of them by the same delta so they stay
 * aligned. A tile is chosen only when the press point stored by setTouchPoint and the release
 * point passed to selectTile both fall inside the same tile. The choice goes into
 * AppResources.PlayerSlot.selectedTile, which draw2 reads to highlight that tile.
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class BasePositionsPanel extends BaseWidget {
  private RectF headerRect;
  private RectF outerRect;
  private RectF[] baseRects;
  private RectF tileRect;
  private Path[] basePaths;
  private Path outlinePath = new Path();
  private Path headerPath = new Path();
  private Path bodyPath = new Path();
  private int activeColor = 0xFF598E96;
  private int borderColor = 0xFFCCCCCC;
  private Paint paint;
  private int emptyTileColor;
  private int radius;
  private int width;

  /**
   * Sets mode to 4 and then builds the geometry at the inherited x and y as they are at that
   * moment; later position changes have to go through moveTo's deltas.
   */
  public BasePositionsPanel(int width, int radius, Paint paint) {
    headerRect = null;
    tileRect = new RectF();
    this.paint = paint;
    this.emptyTileColor = 0xFF88918C;
    this.radius = radius;
    mode = 4;
    this.width = width;

    buildPaths();
  }

  private void buildPaths() {
    basePaths = new Path[4];
    baseRects = new RectF[basePaths.length];

    headerRect = new RectF();
    headerRect.top = 0;
    headerRect.left = 0;
    headerRect.right = headerRect.left + width;
    headerRect.bottom = headerRect.top + 85 * AppResources.DENSITY_SCALE;
    headerPath.reset();
    headerPath.addRoundRect(headerRect, new float[] { radius,
        radius, radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
    headerPath.close();
    headerPath.offset(x, y);

    outerRect = new RectF();
    outerRect.top = headerRect.bottom;
    outerRect.left = 0;
    outerRect.right = outerRect.left + headerRect.width();
    // Body height is (tile count / 4) rows of 110 dp each, using integer division; with four tiles
    // that is exactly one row, 110 * DENSITY_SCALE.
    outerRect.bottom = outerRect.top + basePaths.length / 4 * 110
        * AppResources.DENSITY_SCALE;
    bodyPath.reset();
    bodyPath.addRoundRect(outerRect, new float[] { 0, 0, 0, 0,
        radius, radius, radius, radius }, Path.Direction.CW);
    bodyPath.close();

    bodyPath.offset(x, y);
    outlinePath.reset();
    // The outline copies the header and body paths after they have been offset, so it is already
    // at screen position and is not offset again here.
    outlinePath.addPath(headerPath);
    outlinePath.addPath(bodyPath);
    outlinePath.close();

    // The rects are offset only after the paths were built from their origin-based values; the
    // tile rects below are derived from the offset outerRect.
    headerRect.offset(x, y);
    outerRect.offset(x, y);

    int tileWidth = (int) (70 * AppResources.DENSITY_SCALE);
    for (int i = 0; i < basePaths.length; i++) {
      basePaths[i] = new Path();
      baseRects[i] = new RectF();
      // Row index i / 4 is 0 for all four tiles, so each top sits 0.3 * tileWidth (21 dp) below
      // the body top.
      baseRects[i].top = outerRect.top + i / 4 * tileWidth
          + (i / 4 + 1) * (tileWidth * 0.3f);
      // Each tile is centred in its quarter of the body width; for example, at width 400 and scale
      // 1 the quarter is 100, the inset is (100 - 70) / 2 = 15, and tile 2 starts at 15 + 200 =
      // 215.
      baseRects[i].left = outerRect.left + (outerRect.width() / 4 - tileWidth)
          / 2 + outerRect.width() / 4 * (i % 4);
      baseRects[i].right = baseRects[i].left + tileWidth;
      baseRects[i].bottom = baseRects[i].top + tileWidth;
      basePaths[i].addRoundRect(baseRects[i],
          new float[] { radius, radius, radius, radius, radius, radius,
              radius, radius }, Path.Direction.CW);
      basePaths[i].close();
    }
  }

  @Override
  public void setHighlighted(boolean highlighted) {
  }

  @Override
  public void draw2(Canvas canvas) {
    // The paint is shared, so every step sets its own style and colour; the wood shader is cleared
    // right after the body so the text and tiles are not textured.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(activeColor);
    canvas.drawPath(headerPath, paint);
    paint.setShader(AppResources.WoodShader);
    canvas.drawPath(bodyPath, paint);
    paint.setShader(null);

    // Draw text.
    paint.setColor(0xFFFFFFFF);
    // Baseline is the header's vertical centre pushed down by half the ascent magnitude, then
    // raised 3 dp.
    canvas.drawText("BASE POSITION", headerRect.left + headerRect.width() / 2,
        headerRect.top + headerRect.height() / 2
            + Math.abs(paint.ascent() / 2) - 3
            * AppResources.DENSITY_SCALE, paint);

    // Draw outline
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFF000000);
    canvas.drawPath(outlinePath, paint);

    for (int i = 0; i < basePaths.length; i++) {
      paint.setStyle(Paint.Style.FILL);
      // Only the tile whose index equals the shared selectedTile gets the highlight colour; every
      // other tile uses emptyTileColor.
      paint.setColor(AppResources.PlayerSlot.selectedTile == i ? 0xFFE18700 : emptyTileColor);
      canvas.drawPath(basePaths[i], paint);
      // Draw dark outline
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xFF444444);
      canvas.drawPath(basePaths[i], paint);
      // Draw inner square
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFFCCCCCC);
      // The inner square is inset 10 dp on each side, so a 70 dp tile has a 50 dp inner square.
      tileRect.top = baseRects[i].top + 10 * AppResources.DENSITY_SCALE;
      tileRect.left = baseRects[i].left + 10 * AppResources.DENSITY_SCALE;
      tileRect.bottom = baseRects[i].bottom - 10 * AppResources.DENSITY_SCALE;
      tileRect.right = baseRects[i].right - 10 * AppResources.DENSITY_SCALE;
      canvas.drawRoundRect(tileRect, radius, radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xFF444444);
      canvas.drawRoundRect(tileRect, radius, radius, paint);

      // Fill the quarter of the inner square that marks this base position.
      float deltaY = tileRect.height() / 2;
      float deltaX = tileRect.width() / 2;
      // The index picks the quarter clockwise from the lower left: 0 lower-left, 1 upper-left, 2
      // upper-right, 3 lower-right, each 25 dp square at scale 1.
      switch (i) {
      case 0:
        // Lower left quarter
        tileRect.top += deltaY;
        tileRect.left += 0;
        break;
      case 1:
        tileRect.top += 0;
        tileRect.left += 0;
        break;
      case 2:
        tileRect.top += 0;
        tileRect.left += deltaX;
        break;
      case 3:
        tileRect.top += deltaY;
        tileRect.left += deltaX;
        break;
      }
      // The size is applied after the shift so the quarter keeps half the inner square's width and
      // height.
      tileRect.bottom = tileRect.top + deltaY;
      tileRect.right = tileRect.left + deltaX;
      paint.setStyle(Paint.Style.FILL);
      // The colour comes from the home colour of the first player slot's index, so all four
      // quarters share one colour.
      paint.setColor(GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]]);
      canvas.drawRoundRect(tileRect, radius, radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xFF444444);
      canvas.drawRoundRect(tileRect, radius, radius, paint);
    }
  }

  @Override
  public int getHeight3() {
    // Header 85 dp plus body 110 dp.
    return (int) (headerRect.height() + outerRect.height());
  }

  @Override
  public void moveTo(int toX, int toY) {
    int dx = toX - x;
    int dy = toY - y;
    headerRect.offset(dx, dy);
    outerRect.offset(dx, dy);

    headerPath.offset(dx, dy);
    bodyPath.offset(dx, dy);
    outlinePath.offset(dx, dy);

    for (int i = 0; i < basePaths.length; i++) {
      basePaths[i].offset(dx, dy);
      baseRects[i].offset(dx, dy);
    }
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
   * Returns true and stores the index only if the last press from setTouchPoint and this release
   * are in the same tile; the first matching tile wins, and a disabled panel or a miss returns
   * false and leaves the selection as it was.
   */
  public boolean selectTile(int upX, int upY) {
    if (enabled) {
      int tileIndex = -1;
      for (int i = 0; i < baseRects.length; i++) {
        if (baseRects[i].contains(touchX, touchY)
            && baseRects[i].contains(upX, upY)) {
          tileIndex = i;
          break;
        }
      }
      if (tileIndex != -1) {
        AppResources.PlayerSlot.selectedTile = tileIndex;
        return true;
      }
    }
    return false;
  }

  @Override
  public void setSelectedState(boolean selected) {
  }
}
