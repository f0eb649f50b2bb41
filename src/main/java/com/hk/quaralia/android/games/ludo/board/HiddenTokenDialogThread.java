/*
 * Shows a dialog announcing a newly unlocked hidden token. The Dialog and its spacer image are
 * built on the first run and kept on the host. On each run where the dialog is hidden, it reloads
 * the confetti background, draws the first token in settings.moveLog and a caption onto it, moves
 * that token from moveLog to pendingMoves, saves settings, locks board input and shows the dialog.
 * The OK path through HiddenTokenOkListener and HiddenTokenDismissListener recycles the background
 * and unlocks input again.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class HiddenTokenDialogThread extends Thread {

    HiddenTokenDialogThread(GameBoardView host) {
        this.host = host;
    }

    final GameBoardView host;

    @Override
    public final void run() {

        // Built on the first run only. Later runs reuse dialogHiddenToken and only redraw the
        // background.
        if (host.dialogHiddenToken == null) {

            host.dialogHiddenToken = new Dialog(host.activity, R.style.Theme_SlideInDialog);

            LayoutInflater li = (LayoutInflater) host.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.general_dialog, null);
            host.dialogHiddenToken.setContentView(rl);
            TextView caption = (TextView) rl.findViewById(R.id.caption);
            caption.setTypeface(AppResources.typeface);
            caption.setTextSize(16);
            caption.setTextColor(Color.WHITE);
            caption.setText("CONGRATULATIONS!");

            Button btnCancel = (Button) host.dialogHiddenToken.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new HiddenTokenCancelListener(this));
            // Hidden, and the dialog is made non-cancelable below, so OK is the only way out.
            btnCancel.setVisibility(View.GONE);

            LinearLayout content = (LinearLayout) rl.findViewById(R.id.layout_content);
            // 420 dp matches the width the background bitmap is loaded at below.
            content.setMinimumWidth((int) (420 * AppResources.DENSITY_SCALE));

            int imgMargin = (int) (16 * AppResources.DENSITY_SCALE);
            // The spacer image is stored on the host and padded by 16 dp, and the content gets the
            // same padding.
            host.hiddenTokenSpacer = (ImageView) li.inflate(R.layout.medal_img, null);
            host.hiddenTokenSpacer.setPadding(imgMargin, imgMargin, imgMargin, imgMargin);
            content.addView(host.hiddenTokenSpacer);

            content.setPadding(imgMargin, imgMargin, imgMargin, imgMargin);

            Button btnOk = (Button) host.dialogHiddenToken.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new HiddenTokenOkListener(this));

            WindowManager.LayoutParams params = host.dialogHiddenToken.getWindow().getAttributes();
            params.dimAmount = 0.4f;
            host.dialogHiddenToken.getWindow().setAttributes(params);

            host.dialogHiddenToken.setCancelable(false);

        }

        if (!host.dialogHiddenToken.isShowing()) {

            // The overlay is loaded again for every showing, since the dismiss listener recycles
            // and clears dialogBackground.
            host.dialogBackground = AppResources.loadBitmap(host.activity, host.dialogBackground, "images/confetti.png", true, false, (int) (420 * AppResources.DENSITY_SCALE));
            Canvas canvas = new Canvas(host.dialogBackground);
            // A lighter black wash than the ammo dialog: alpha 32 of 255, about 12.5 %.
            canvas.drawColor(Color.argb(32, 0, 0, 0));
            // moveLog must not be empty here, because Vector.firstElement throws
            // NoSuchElementException on an empty vector.
            Bitmap bmp = AppResources.loadBitmap(host.activity, (Integer) host.settings.moveLog.firstElement(), GameBoardView.homeColors[0], 0.9f * AppResources.DENSITY_SCALE);
            // Centred horizontally with its top 1.4 bitmap heights above the bottom edge; for
            // example, a 100 px token on a 500 px background is drawn at y = 360, leaving a 40 px
            // gap below.
            canvas.drawBitmap(bmp, (host.dialogBackground.getWidth() - bmp.getWidth()) / 2, host.dialogBackground.getHeight() - 1.4f * bmp.getHeight(), null);
            BitmapDrawable background = new BitmapDrawable(host.activity.getResources(), host.dialogBackground);
            background.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Looked up again because the local from the build block does not exist on later runs.
            LinearLayout content = (LinearLayout) host.dialogHiddenToken.findViewById(R.id.layout_content);
            if (Build.VERSION.SDK_INT < 16) {
                content.setBackgroundDrawable(background);
            } else {
                content.setBackground(background);
            }

            String message = "Hidden token\nunlocked!";

            TextPaint paintCopy = new TextPaint(host.paint);
            paintCopy.setFakeBoldText(true);
            paintCopy.setAntiAlias(true);
            paintCopy.setTextSize(38 * AppResources.DENSITY_SCALE);
            paintCopy.setStrokeWidth(5 * AppResources.DENSITY_SCALE);
            // Wraps to the full background width with centred lines.
            StaticLayout messageLayout = new StaticLayout(message, paintCopy, host.dialogBackground.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);

            canvas.save();
            // The caption starts 20 dp from the top edge.
            canvas.translate((host.dialogBackground.getWidth() - messageLayout.getWidth()) / 2, 20 * AppResources.DENSITY_SCALE);

            // The dark grey stroke pass is drawn first and the white fill pass on top, giving
            // outlined text.
            paintCopy.setStyle(Paint.Style.STROKE);
            paintCopy.setColor(Color.DKGRAY);
            messageLayout.draw(canvas);
            paintCopy.setStyle(Paint.Style.FILL);
            paintCopy.setColor(Color.WHITE);
            messageLayout.draw(canvas);
            canvas.restore();

            // Unlock token info:
            if (host.settings.moveLog.size() > 0) {
                // elementAt(0) is the token drawn above; moving it means the next showing draws
                // the following token, and the save persists the change.
                host.settings.pendingMoves.add(host.settings.moveLog.elementAt(0));
                host.settings.moveLog.remove(0);
                GameStore.savePanel(host.activity, host.settings);
            }

            // Input stays locked until HiddenTokenDismissListener unlocks it after OK.
            host.setInputLocked(true);
            host.dialogHiddenToken.show();
            (new HiddenTokenDelayThread(this)).start();

        }

    }
}
