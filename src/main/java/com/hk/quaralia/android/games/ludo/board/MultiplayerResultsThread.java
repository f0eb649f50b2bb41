/*
 * Builds and shows the multiplayer results dialog, which lists players by finishing place with
 * medal images. The Dialog is created on the first run from multiplayer_results_dialog and kept in
 * host.dialogWin. Unlike the other dialog threads, each run reloads host.dialogBackground and
 * resets the content background even while the dialog is showing, while medals and names are set
 * only when it is hidden. After show, it starts SplashDelayThread with this thread, and OK closes
 * the dialog through MultiplayerOkListener.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class MultiplayerResultsThread extends Thread {

    MultiplayerResultsThread(GameBoardView host) {
        this.host = host;
    }

    final GameBoardView host;

    @Override
    public final void run() {

        if (host.dialogWin == null) {

            host.dialogWin = new Dialog(host.activity, R.style.Theme_SlideInDialog);

            LayoutInflater li = (LayoutInflater) host.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.multiplayer_results_dialog, null);
            host.dialogWin.setContentView(rl);
            TextView caption = (TextView) rl.findViewById(R.id.caption);
            caption.setTypeface(AppResources.typeface);
            caption.setTextSize(16);
            caption.setTextColor(Color.WHITE);
            caption.setText("RESULTS");

            Button btnCancel = (Button) host.dialogWin.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new MultiplayerCancelListener(this));
            // The cancel button is hidden, and setCancelable(false) below blocks back-press
            // dismissal, so OK is the only exit.
            btnCancel.setVisibility(View.GONE);

            Button btnOk = (Button) host.dialogWin.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new MultiplayerOkListener(this));

            WindowManager.LayoutParams params = host.dialogWin.getWindow().getAttributes();
            params.dimAmount = 0.4f;
            // Dims the activity behind the dialog to 40 %.
            host.dialogWin.getWindow().setAttributes(params);

            host.dialogWin.setCancelable(false);
        }

        // Runs on every call, outside the isShowing check, so a run while the dialog is open still
        // reloads and resets the background.
        host.dialogBackground = AppResources.loadBitmap(host.activity, host.dialogBackground, "images/achievement_item_bg.png", true, false, (int) (400 * AppResources.DENSITY_SCALE));
        Canvas canvas = new Canvas(host.dialogBackground);
        // Darkens the background with black at alpha 64 of 255, about 25 %.
        canvas.drawColor(Color.argb(64, 0, 0, 0));
        BitmapDrawable bmp = new BitmapDrawable(host.activity.getResources(), host.dialogBackground);
        bmp.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Below API 16 only setBackgroundDrawable exists, and it is called on the plain View
        // without a cast.
        if (Build.VERSION.SDK_INT < 16) {
            host.dialogWin.findViewById(R.id.layout_content).setBackgroundDrawable(bmp);
        } else {
            LinearLayout content = (LinearLayout) host.dialogWin.findViewById(R.id.layout_content);
            content.setBackground(bmp);
        }

        // Names and medals are filled only when the dialog is hidden, so an open dialog keeps its
        // current entries.
        if (!host.dialogWin.isShowing()) {

            ((ImageView) host.dialogWin.findViewById(R.id.medal_1)).setImageBitmap(host.medals[0].getBitmap());
            ((ImageView) host.dialogWin.findViewById(R.id.medal_2)).setImageBitmap(host.medals[1].getBitmap());
            ((ImageView) host.dialogWin.findViewById(R.id.medal_3)).setImageBitmap(host.medals[2].getBitmap());
            ((ImageView) host.dialogWin.findViewById(R.id.medal_4)).setImageBitmap(host.medals[3].getBitmap());

            // history lists player indices as decimal strings in finishing order, so entry i
            // names the player in place i+1. Integer.valueOf throws NumberFormatException on a
            // non-number.
            for (int i = 0; i < host.gameState.history.size(); i++) {
                // For example, history ["2", "0"] puts playerNames[2] in name_1 and playerNames[0]
                // in name_2, while name_3 and name_4 keep whatever text they already had.
                int player = Integer.valueOf((String) host.gameState.history.elementAt(i));
                // Entries past the fourth match no case and are skipped.
                switch (i) {
                    case 0:
                        ((TextView) host.dialogWin.findViewById(R.id.name_1)).setText(host.gameState.settings.playerNames[player]);
                        break;
                    case 1:
                        ((TextView) host.dialogWin.findViewById(R.id.name_2)).setText(host.gameState.settings.playerNames[player]);
                        break;
                    case 2:
                        ((TextView) host.dialogWin.findViewById(R.id.name_3)).setText(host.gameState.settings.playerNames[player]);
                        break;
                    case 3:
                        ((TextView) host.dialogWin.findViewById(R.id.name_4)).setText(host.gameState.settings.playerNames[player]);
                        break;
                }
            }

            // Shown only after the background, medals and names are set.
            host.dialogWin.show();
            (new SplashDelayThread(this)).start();

        }

    }
}
