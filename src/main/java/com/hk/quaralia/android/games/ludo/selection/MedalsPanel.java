/*
 * Draws a "MEDALS" header and, beneath it, a pre-rendered strip showing three medal icons with
 * their score numbers. setHighlighted(true) renders that strip once into an offscreen bitmap and
 * wraps it in a BitmapShader; setHighlighted(false) recycles the bitmap. draw2 and getHeight3 both
 * read medalsBitmap, so setHighlighted(true) has to come before either of them. moveTo shifts only
 * the header, and draw2 places the strip from the current y each frame.
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.board.widget.MessageBubble;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

public final class MedalsPanel extends BaseWidget {
  private RectF headerRect;

  private Path headerPath = new Path();
  private Path clipPath = null;

  private Vector medals = new Vector();
  private int bottomY;
  private MessageBubble messageBubble = null;

  private Bitmap medalsBitmap = null;
  private BitmapShader medalsShader = null;

  private Bitmap[] medalBitmaps = new Bitmap[4];
  private int activeColor = 0xFF598E96;
  private int borderColor = 0xFFCCCCCC;
  private Paint paint;
  private int defaultColor;
  private Context context;
  private int radius;
  private TextPaint titlePaint;
  private TextPaint textPaint;

  public MedalsPanel(Context context, int width, int radius, Paint paint, TextPaint textPaint) {
    this.paint = paint;
    this.defaultColor = 0xFFFFFFFF;
    this.context = context;
    this.mode = 4;
    this.radius = radius;
    this.textPaint = textPaint;

    headerRect = new RectF();
    headerRect.top = 0;
    headerRect.left = 0;
    headerRect.right = headerRect.left + width;
    // The header is 85 dp tall and as wide as the panel; it is built at the origin and then offset
    // to x, y.
    headerRect.bottom = headerRect.top + 85 * AppResources.DENSITY_SCALE;
    headerPath.addRoundRect(headerRect, new float[] { radius, radius,
        radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
    headerPath.close();

    titlePaint = new TextPaint();
    titlePaint.setAntiAlias(true);
    titlePaint.setStrokeWidth(5 * AppResources.DENSITY_SCALE);
    titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    titlePaint.setTextSize(32 * AppResources.DENSITY_SCALE);

    headerPath.offset(x, y);
    headerRect.offset(x, y);
  }

  @Override
  public void setHighlighted(boolean highlighted) {
    if (highlighted) {
      // Initialize the bitmap.
      if (medalsBitmap == null) {
        // The strip bitmap is as wide as the header and 200 dp tall, and starts filled with
        // translucent black.
        medalsBitmap = Bitmap.createBitmap((int) headerRect.width(), (int) (200 * AppResources.DENSITY_SCALE),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(medalsBitmap);
        canvas.drawColor(0xA0000000);

        medalsShader = new BitmapShader(medalsBitmap,
            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // Rounded bottom corners for the clip bounds.
        clipPath = new Path();
        RectF rect = new RectF();
        rect.top = 0;
        rect.left = 0;
        rect.right = medalsBitmap.getWidth();
        rect.bottom = medalsBitmap.getHeight();
        clipPath.addRoundRect(rect, new float[] { 0, 0, 0, 0, radius,
            radius, radius, radius }, Path.Direction.CW);
        clipPath.close();

        // Load one medal only to measure the slot size.
        Bitmap medalIcon = AppResources.loadBitmap(context, null, "images/board/medal_1.png",
            false, true, (int) (AppResources.DENSITY_SCALE * 80));
        int itemWidth = medalIcon.getWidth();
        int itemHeight = medalIcon.getHeight();
        medalIcon.recycle();
        // The order {1, 0, 2} puts medal index 0 in the middle slot; that one loads at 80 dp and
        // the other two at 70 dp, so the middle icon is the largest.
        int[] items = { 1, 0, 2 };
        int iconWidth;
        for (int i = 0; i < items.length; i++) {
          medalIcon = AppResources.loadBitmap(context, null,
              "images/board/medal_" + (items[i] + 1) + ".png", false, true,
              (int) ((items[i] == 0 ? 80 : 70) * AppResources.DENSITY_SCALE));
          iconWidth = medalIcon.getWidth();
          // x = slot * i + gap * (i + 1), where gap = (width - 3 * slot) / 4; for example, width
          // 400 and slot 80 give a gap of 40 and slots at 40, 160 and 280, and the height
          // difference added to y bottom-aligns the smaller icons.
          canvas.drawBitmap(medalIcon, itemWidth * i
              + (headerRect.width() - itemWidth * items.length)
              / (items.length + 1) * (i + 1),
              20 * AppResources.DENSITY_SCALE
                  + (itemHeight - medalIcon.getHeight()), null);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(0xFFFFFFFF);
          // The score for the same medal index is drawn at the slot's left plus half this icon's
          // width, with its baseline 60 dp below the slot height.
          canvas.drawText(String.valueOf(AppResources.maxScores[items[i]]),
              itemWidth * i + (headerRect.width() - itemWidth * items.length)
                  / (items.length + 1) * (i + 1) + iconWidth / 2,
              60 * AppResources.DENSITY_SCALE + itemHeight, paint);
          medalIcon.recycle();
        }
      }
      this.needsRedraw = false;
    } else {
      // Need to recompute.
      medalsBitmap.recycle();
      medalsBitmap = null;
    }
  }

  @Override
  public void draw2(Canvas canvas) {
    // Draw fill
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(activeColor);
    canvas.drawPath(headerPath, paint);
    // Draw the text.
    paint.setColor(0xFFFFFFFF);
    canvas.drawText("MEDALS", headerRect.left + headerRect.width() / 2,
        headerRect.top + headerRect.height() / 2
            + Math.abs(paint.ascent() / 2) - 5
            * AppResources.DENSITY_SCALE, paint);

    // Draw outline
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFF000000);
    canvas.drawPath(headerPath, paint);

    // Draw the medals bitmap below the header through a shader, clipped to
    // the rounded path.
    int medalsY = this.y + (int) headerRect.height();
    canvas.save();
    canvas.translate(headerRect.left, medalsY);
    paint.setStyle(Paint.Style.FILL);
    // Filling the rounded path with the bitmap shader paints the strip's pixels inside the rounded
    // corners; the two line up because both start at the translated origin.
    paint.setShader(medalsShader);
    canvas.drawPath(clipPath, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFF000000);
    canvas.drawPath(clipPath, paint);
    canvas.restore();

    // Records the strip's bottom edge in screen coordinates.
    bottomY = medalsY + medalsBitmap.getHeight();
    paint.setAlpha(255);

  }

  @Override
  public int getHeight3() {
    // Header height plus the 200 dp strip.
    return (int) headerRect.height() + medalsBitmap.getHeight();
  }

  @Override
  public void moveTo(int toX, int toY) {
    int dx = toX - x;
    int dy = toY - y;
    headerRect.offset(dx, dy);
    headerPath.offset(dx, dy);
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

  @Override
  public void setSize(int w, int h) {
    super.setSize(w, h);
  }

  @Override
  public void setSelectedState(boolean selected) {
  }
}
