/*
 * Draws the "AI LEVEL" card: a coloured header over a wood-shaded body that holds a
 * Weak/Normal/Strong selector, with one black outline around both. The selector opens on
 * AppResources.PlayerSlot.ruleLevel, and a completed tap writes the chosen index back there.
 * Geometry is built once in the constructor, and moveTo shifts every rect, path and the selector
 * together.
 */
package com.hk.quaralia.android.games.ludo.ui.panel2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.TabStrip;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class AiLevelPanel
        extends BaseWidget {
    private Paint paint;
    private RectF headerRect;
    private Path headerPath = new Path();
    private RectF bodyRect;
    private Path bodyPath = new Path();
    private Path outlinePath = new Path();
    private int headerColor = 0xFF598E96;
    private int bodyColor = 0xFFCCCCCC;
    private TabStrip levelSelector;

    /**
     * The header is 85 dp and the body 120 dp tall, both full width. Path.addRoundRect takes x/y
     * radius pairs for top-left, top-right, bottom-right and bottom-left, so the header rounds
     * only its top corners and the body only its bottom ones, and together they form one rounded
     * card.
     */
    public AiLevelPanel(int width, int radius, Paint paint) {
        this.paint = paint;
        headerRect = new RectF();
        headerRect.top = 0.0f;
        headerRect.left = 0.0f;
        headerRect.right = headerRect.left + width;
        headerRect.bottom = headerRect.top + 85.0f * AppResources.DENSITY_SCALE;
        headerPath.addRoundRect(headerRect, new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
        headerPath.close();
        headerPath.offset(x, y);
        bodyRect = new RectF();
        bodyRect.top = headerRect.bottom;
        bodyRect.left = 0.0f;
        bodyRect.right = bodyRect.left + width;
        bodyRect.bottom = bodyRect.top + 120.0f * AppResources.DENSITY_SCALE;
        bodyPath.addRoundRect(bodyRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, radius, radius, radius, radius}, Path.Direction.CW);
        bodyPath.close();
        bodyPath.offset(x, y);
        // Joining both shapes lets one stroke in draw2 trace the whole card.
        outlinePath.addPath(headerPath);
        outlinePath.addPath(bodyPath);
        outlinePath.close();
        headerRect.offset(x, y);
        bodyRect.offset(x, y);
        TabStrip selector = new TabStrip(new String[]{"Weak", "Normal", "Strong"},
                AppResources.PlayerSlot.ruleLevel,
                (int) bodyRect.left, (int) bodyRect.top);
        // center the selector inside the body
        selector.moveTo(
                (int) (bodyRect.left + (bodyRect.width() - selector.getWidth()) / 2.0f),
                (int) (bodyRect.top + (bodyRect.height() - selector.getHeight()) / 2.0f));
        levelSelector = selector;
    }

    @Override
    public final void setHighlighted(boolean b)
    {}

    @Override
    public final void draw2(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(headerColor);
        canvas.drawPath(headerPath, paint);
        // The shader is cleared right after the body so the title and outline drawn next are not
        // painted with the wood texture.
        paint.setShader(AppResources.WoodShader);
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        // Adding half the ascent's magnitude to the header's vertical centre brings the text's
        // middle near that centre, then it is raised by 3 dp.
        canvas.drawText("AI LEVEL",
                headerRect.left + headerRect.width() / 2.0f,
                headerRect.top + headerRect.height() / 2.0f + Math.abs(paint.ascent() / 2.0f) - 3.0f * AppResources.DENSITY_SCALE,
                paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(outlinePath, paint);
        levelSelector.draw(canvas);
    }

    @Override
    public final int getHeight3() {
        return (int) (headerRect.height() + bodyRect.height());
    }

    @Override
    public final void moveTo(int deltaX, int deltaY) {
        // The arguments are target coordinates turned into a delta here; at x = 10, a call with 30
        // gives a delta of 20 for every shape.
        deltaX -= x;
        deltaY -= y;
        headerRect.offset(deltaX, deltaY);
        bodyRect.offset(deltaX, deltaY);
        headerPath.offset(deltaX, deltaY);
        bodyPath.offset(deltaX, deltaY);
        outlinePath.offset(deltaX, deltaY);
        // The selector gets the same delta on its own position, so it keeps its place inside the
        // body.
        levelSelector.moveTo(deltaX + levelSelector.getX(), deltaY + levelSelector.getY());
        x += deltaX;
        y += deltaY;
    }

    @Override
    public final void setTouchPoint(int i, int j) {
        if (enabled) {
            levelSelector.setTouchPoint(i, j);
        }
    }

    /**
     * Returns true only when enabled and the selector accepts the tap; only then is the rule level
     * stored.
     */
    public final boolean onTouchUp(int touchX, int touchY) {
        boolean tapped;
        if (!enabled) {
            tapped = false;
        } else {
            tapped = levelSelector.handleTap(touchX, touchY);
            if (tapped) {
                AppResources.PlayerSlot.ruleLevel = levelSelector.getSelectedIndex();
            }
        }
        return tapped;
    }

    @Override
    public final void setSelectedState(boolean b)
    {}
}
