/*
 * Draws and drives a panel with a colored header reading SELECT TOKEN over a wood-textured body
 * that holds a TokenSelector offering AI, Human and Off. The constructor sizes the panel from the
 * selector, builds the shapes at the origin and shifts them to the widget's position; moveTo later
 * shifts everything by the same delta. Touches reach the selector, and a finished choice is stored
 * as the first player's type, only while GamesManager.resolving holds and the session status is 4.
 * Otherwise the body is drawn greyed out.
 */
package com.hk.quaralia.android.games.ludo.selection;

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

public final class TokenSelectMenu extends BaseWidget {
    private Paint paint;
    private Path headerPath = new Path();
    private Path bodyPath = new Path();
    private Path outlinePath = new Path();
    private RectF headerRect;
    private RectF bodyRect;
    private int selectedColor;
    private int unselectedColor;
    private TokenSelector selector;

    public TokenSelectMenu(Activity context, Handler handler, int borderRadius, int leftPadding, int topPadding, Paint paint) {
        this.paint = paint;
        selectedColor = -10908010;
        unselectedColor = -3355444;

        int spinnerY = this.y + topPadding;

        selector = new TokenSelector(context, handler, "AI", "Human", "Off",
                this.x + leftPadding, spinnerY);

        // The body height leaves topPadding above and below the selector.
        int bodyHeight = selector.getHeight() + topPadding + (topPadding);
        // The width is the selector's right edge plus a 40dp margin, scaled for screen density.
        int headerWidth = selector.getRightExtent() + (int)(40f * AppResources.DENSITY_SCALE);

        this.headerRect = new RectF();
        headerRect.top = 0;
        headerRect.left = 0;
        headerRect.right = headerRect.left + headerWidth;
        headerRect.bottom = headerRect.top + 85f * AppResources.DENSITY_SCALE;

        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the header's top corners are rounded. The body below rounds only its bottom
        // corners, and together they form one card.
        headerPath.addRoundRect(headerRect, new float[] { borderRadius, borderRadius, borderRadius, borderRadius, 0, 0,
                0, 0 }, Path.Direction.CW);
        headerPath.close();

        this.bodyRect = new RectF();
        bodyRect.top = headerRect.bottom;
        bodyRect.left = 0;
        bodyRect.right = bodyRect.left + headerRect.width();
        bodyRect.bottom = bodyRect.top + bodyHeight;
        bodyPath.addRoundRect(bodyRect, new float[] { 0, 0, 0, 0, borderRadius, borderRadius, borderRadius, borderRadius },
                Path.Direction.CW);
        bodyPath.close();

        // The combined path is stroked once in draw2 as the border around both parts.
        outlinePath.addPath(headerPath);
        outlinePath.addPath(bodyPath);
        outlinePath.close();

        // Geometry is built relative to (0,0) and then moved to the widget's position.
        headerPath.offset(x, y);
        bodyPath.offset(x, y);
        outlinePath.offset(x, y);

        headerRect.offset(x, y);
        bodyRect.offset(x, y);

        // place the selector inside the body
        selector.moveTo(selector.getX(), (int) (selector.getY() + bodyRect.top));
    }

    @Override
    public final int getHeight3() {
        return (int) (headerRect.height() + bodyRect.height());
    }

    public final int getWidth() {
        return (int) headerRect.width();
    }

    @Override
    public final void setHighlighted(boolean highlight) {
        // nothing to highlight
    }

    @Override
    public final void setSelectedState(boolean selected) {
        if (!selected) {
            // Deselecting releases the selector; selecting does nothing here.
            selector.release();
        }
    }

    @Override
    public final void moveTo(int x1, int y1) {
        // The deltas must be taken before x and y are overwritten. For example, moving from
        // (10,20) to (30,20) gives dx 20 and dy 0, which is added to every rect, every path and
        // the selector.
        int dx = x1 - x;
        int dy = y1 - y;

        headerRect.offset(dx, dy);
        bodyRect.offset(dx, dy);

        headerPath.offset(dx, dy);
        bodyPath.offset(dx, dy);
        outlinePath.offset(dx, dy);

        selector.moveTo(dx + selector.getX(), dy + selector.getY());

        x = x1;
        y = y1;
    }

    @Override
    public final void setTouchPoint(int x, int y) {
        // Touch points are recorded only in the same state that handleTouch and draw2 check, so
        // the selector never tracks a touch while greyed out.
        if (GamesManager.resolving && AppResources.GameSession.status == 4 && this.enabled) {
            this.touchX = x;
            this.touchY = y;
            selector.setTouchPoint(x, y);
        }
    }

    @Override
    public final void draw2(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectedColor);
        canvas.drawPath(headerPath, paint);

        // The shader overrides the fill color for the body and is cleared afterwards because the
        // paint is shared with the caller.
        paint.setShader(AppResources.WoodShader);
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);

        paint.setColor(-1);
        // The text is centered horizontally; its baseline is the header's middle plus half the
        // ascent's size, lifted by 3dp.
        canvas.drawText("SELECT TOKEN",
                headerRect.left + headerRect.width() / 2f,
                headerRect.top + headerRect.height() / 2f + Math.abs(paint.ascent() / 2f) - 3 * AppResources.DENSITY_SCALE,
                paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16777216);
        canvas.drawPath(outlinePath, paint);

        selector.draw(canvas);

        // Outside the active state the body gets a translucent overlay (alpha 160 of 255) to show
        // the selector is unavailable. Alpha is restored for later drawing with the same paint.
        if (!GamesManager.resolving || AppResources.GameSession.status != 4) {
            paint.setColor(-12303292);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(160);
            canvas.drawPath(bodyPath, paint);
            paint.setAlpha(255);
        }
    }

    public final boolean handleTouch(int x, int y) {
        boolean spinnerHandled = false;

        if (this.enabled && GamesManager.resolving && AppResources.GameSession.status == 4) {
            spinnerHandled = selector.handleTouchUp(x, y);
            // Only a touch that the selector consumed updates the stored type for slot 0.
            if (spinnerHandled) {
                AppResources.PlayerSlot.playerTypes[0] = selector.getPanel().getSelectedIndex();
            }
        }

        return spinnerHandled;
    }

    public final void reset() {
        selector.requestRedraw();
    }

    public final boolean isExpanded() {
        return selector.isAlternateLayout();
    }

    public final void expand() {
        // The guard avoids calling leaveCompactLayout when the alternate layout is already shown.
        if (!selector.isAlternateLayout()) {
            selector.leaveCompactLayout();
        }
    }

    public final TokenSelector getSelector() {
        return selector;
    }
}
