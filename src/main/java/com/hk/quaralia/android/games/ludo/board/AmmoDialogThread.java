/*
 * Builds and shows the end-of-game ammo dialog for player 0 on the host GameBoardView. The Dialog
 * is created on the first run and kept in host.dialogAmmo, together with a background bitmap in
 * host.dialogBackground. On a run where the dialog is not already showing, the code draws onto
 * that bitmap a medal for player 0's finishing place and an ammo breakdown, shows the dialog and
 * starts AmmoDelayThread for the sound. Pressing OK goes through AmmoOkListener to
 * AmmoDismissListener, which recycles and clears dialogBackground and returns to the title screen.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class AmmoDialogThread extends Thread {

    AmmoDialogThread(GameBoardView host) {
        this.host = host;
    }

    /**
     * Board view whose dialog, bitmap, paint, settings and game state fields this thread and its
     * listeners read and write.
     */
    final GameBoardView host;

    @Override
    public final void run() {

        if (host.dialogAmmo == null) {

            host.dialogAmmo = new Dialog(host.activity, R.style.Theme_SlideInDialog);

            LayoutInflater li = (LayoutInflater) host.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.general_dialog, null);
            host.dialogAmmo.setContentView(rl);
            TextView caption = (TextView) rl.findViewById(R.id.caption);
            caption.setTypeface(AppResources.typeface);
            caption.setTextSize(16);
            caption.setTextColor(Color.WHITE);
            caption.setText("RESULTS");

            Button btnCancel = (Button) host.dialogAmmo.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new AmmoCancelListener(this));
            // The cancel button gets a listener but is hidden, and setCancelable(false) below
            // blocks back-press dismissal, so OK is the only way to close the dialog.
            btnCancel.setVisibility(View.GONE);

            LinearLayout content = (LinearLayout) rl.findViewById(R.id.layout_content);
            // Sizes are in dp multiplied by AppResources.DENSITY_SCALE; for example, a scale of
            // 2.0 gives an 800 px minimum width.
            content.setMinimumWidth((int) (400 * AppResources.DENSITY_SCALE));
            host.dialogBackground = AppResources.loadBitmap(host.activity, host.dialogBackground, "images/achievement_item_bg.png", true, false, (int) (400 * AppResources.DENSITY_SCALE));
            Canvas canvas = new Canvas(host.dialogBackground);
            // Darkens the whole background with black at alpha 64 of 255, about 25 %, before text
            // is drawn on it.
            canvas.drawColor(Color.argb(64, 0, 0, 0));
            BitmapDrawable bmp = new BitmapDrawable(host.activity.getResources(), host.dialogBackground);
            // CLAMP repeats edge pixels instead of tiling the image if the view is larger than the
            // bitmap.
            bmp.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // setBackground exists only from API 16, so older versions use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                content.setBackgroundDrawable(bmp);
            } else {
                content.setBackground(bmp);
            }

            Button btnOk = (Button) host.dialogAmmo.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new AmmoOkListener(this));

            WindowManager.LayoutParams params = host.dialogAmmo.getWindow().getAttributes();
            // Dims the activity behind the dialog to 40 %.
            params.dimAmount = 0.4f;
            host.dialogAmmo.getWindow().setAttributes(params);

            host.dialogAmmo.setCancelable(false);

        }

        // When the dialog is already up, nothing is drawn, so a second run does not paint the
        // medal and text over the first.
        if (!host.dialogAmmo.isShowing()) {

            // history holds player indices as strings in finishing order, so this is player 0's
            // place, counted from 0. For example, "0" in slot 1 means second place and
            // medal_2.png.
            int place = host.gameState.history.indexOf(String.valueOf(0));
            Bitmap medal;
            // Not finished (-1) or any place past fourth falls back to the first-place medal
            // image.
            if (place == -1 || place >= 4) {
                medal = AppResources.loadBitmap(host.activity, null, "images/board/medal_1.png", false, true, (int) (80 * AppResources.DENSITY_SCALE));
            } else {
                medal = AppResources.loadBitmap(host.activity, null, "images/board/medal_" + (place + 1) + ".png", false, true, (int) (80 * AppResources.DENSITY_SCALE));
            }

            // place may be -1 here; rankBonus receives it unchanged even when the medal fell back
            // above.
            int rankBonus = GameBoardView.rankBonus(place);
            // Total ammo is the rank bonus plus host.gameState.turn, shown as the smack bonus; for
            // example, if rankBonus returns 3 and turn is 5, the dialog shows Total: 8.
            int ammo = rankBonus + host.gameState.turn;
            String message = "- Ammo earned -\n"
                    + "============\n"
                    + "Rank bonus: " + rankBonus
                    + "\nSmack bonus: " + host.gameState.turn
                    + "\n============\n"
                    + "Total: " + ammo;

            // Works on a copy, so the bold, size, stroke and colour changes below leave host.paint
            // untouched.
            TextPaint paintCopy = new TextPaint(host.paint);
            paintCopy.setFakeBoldText(true);
            paintCopy.setAntiAlias(true);
            paintCopy.setTextSize(29 * AppResources.DENSITY_SCALE);
            paintCopy.setStrokeWidth(4 * AppResources.DENSITY_SCALE);
            // Wraps the message to the full background width, centred, with 1.2 line spacing.
            StaticLayout messageLayout = new StaticLayout(message, paintCopy, host.dialogBackground.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);

            Canvas c = new Canvas(host.dialogBackground);
            // Centres the medal horizontally, 15 dp below the top edge.
            c.drawBitmap(medal, (host.dialogBackground.getWidth() - medal.getWidth()) / 2, 15 * AppResources.DENSITY_SCALE, null);
            medal.recycle();
            c.save();
            // The layout is as wide as the background, so the horizontal offset is 0; the text
            // starts 30 dp below the medal.
            c.translate((host.dialogBackground.getWidth() - messageLayout.getWidth()) / 2, medal.getHeight() + 30 * AppResources.DENSITY_SCALE);

            // The text is drawn twice, first as a dark grey stroke and then as a white fill on
            // top, which gives outlined lettering.
            paintCopy.setStyle(Paint.Style.STROKE);
            paintCopy.setColor(Color.DKGRAY);
            messageLayout.draw(c);
            paintCopy.setStyle(Paint.Style.FILL);
            paintCopy.setColor(Color.WHITE);
            messageLayout.draw(c);
            // Undoes the translate so later drawing on this canvas starts at the origin again.
            c.restore();

            // Shown only after all drawing on the background is finished.
            host.dialogAmmo.show();
            (new AmmoDelayThread(this)).start();

        }

    }
}
