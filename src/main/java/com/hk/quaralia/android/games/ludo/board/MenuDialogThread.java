/*
 * Builds the pause menu dialog once and caches it in screen.dialogPause. In the same pass it
 * builds the four toggle bitmaps in screen.toggleIcons: row 0 holds the sound icons and row 1 the
 * music icons, with column 0 for on and column 1 for off. The initial icons follow the Settings2
 * flags, and SfxToggleListener and MusicToggleListener later swap them from the same array. Each
 * run then locks board input and shows the dialog if it is hidden. Every dismissal, whether from
 * cancel, how-to-play or quit, runs MenuDismissListener, which unlocks input again.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class MenuDialogThread extends Thread {
    final GameBoardView screen;

    MenuDialogThread(GameBoardView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        // Everything below, including the icon bitmaps, is created only on the first run for a
        // given screen; later runs just reuse the cached dialog.
        if (screen.dialogPause == null) {
            screen.dialogPause = new Dialog(screen.activity, R.style.Theme_SlideInDialog);
            LayoutInflater inflater = (LayoutInflater) screen.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the menu bar and match it to an Android view
            RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.menu_dialog, null);
            // get the menu bar caption text view and set the display font at size 18 and color white
            TextView textView = (TextView) dialogLayout.findViewById(R.id.caption);
            textView.setTypeface(AppResources.typeface);
            textView.setTextSize(18);
            textView.setTextColor(0xFFFFFFFF);
            textView.setText("MENU");
            // get the menu items, set their text and a listener for when they are tapped
            Button howToPlayButton = (Button) dialogLayout.findViewById(R.id.btn_how_to_play);
            howToPlayButton.setText("HOW TO PLAY");
            howToPlayButton.setOnClickListener(new HowToPlayListener(this));
            // get the quit menu item, etc.
            Button quitButton = (Button) dialogLayout.findViewById(R.id.btn_quit);
            quitButton.setText("QUIT GAME");
            quitButton.setOnClickListener(new QuitListener(this));
            LinearLayout borderLayout = (LinearLayout) dialogLayout.findViewById(R.id.layout_border);
            // The 400 minimum is scaled to pixels by AppResources.DENSITY_SCALE, so a scale of 1.5
            // gives 600.
            borderLayout.setMinimumWidth((int) (400f * AppResources.DENSITY_SCALE));
            // The content must be set before the dialog-level findViewById calls below, which
            // search only the attached content.
            screen.dialogPause.setContentView(dialogLayout);
            // set a listener on the cancel button
            Button cancelButton = (Button) screen.dialogPause.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new MenuCancelListener(this));
            screen.dialogPause.setOnDismissListener(new MenuDismissListener(this));
            // The "on" base takes BASE_COLORS_ALT[3] and the "off" base takes BASE_COLORS_ALT[0];
            // both rows reuse these two bases.
            screen.toggleIcons[0][0] = AppResources.composeButton(
                                           AppResources.loadAsset(screen.activity, "images/buttons/circle.png"),
                                           AppResources.loadAsset(screen.activity, "images/buttons/circle_b.png"),
                                           GameBoardView.BASE_COLORS_ALT[3],
                                           screen.paint);
            screen.toggleIcons[0][1] = AppResources.composeButton(
                                           AppResources.loadAsset(screen.activity, "images/buttons/circle.png"),
                                           AppResources.loadAsset(screen.activity, "images/buttons/circle_b.png"),
                                           GameBoardView.BASE_COLORS_ALT[0],
                                           screen.paint);
            // The music row gets mutable ARGB_8888 copies so its note glyphs are drawn onto
            // separate bitmaps. Without the copies, the note glyphs would land on the speaker
            // icons.
            screen.toggleIcons[1][0] = screen.toggleIcons[0][0].copy(Bitmap.Config.ARGB_8888, true);
            screen.toggleIcons[1][1] = screen.toggleIcons[0][1].copy(Bitmap.Config.ARGB_8888, true);
            // apply speaker bitmaps
            Bitmap bitmap = AppResources.loadAsset(screen.activity, "images/buttons/sound_on.png");
            (new Canvas(screen.toggleIcons[0][0])).drawBitmap(
                bitmap,
                (screen.toggleIcons[0][0].getWidth() - bitmap.getWidth()) / 2,
                (screen.toggleIcons[0][0].getHeight() - bitmap.getHeight()) / 2,
                null);
            // The glyph above is centred at offset (base − glyph) / 2 on each axis, e.g. a 64-px
            // base and a 40-px glyph give 12. The glyph is freed here because only the composed
            // icon is kept.
            bitmap.recycle();
            bitmap = AppResources.loadAsset(screen.activity, "images/buttons/sound_off.png");
            (new Canvas(screen.toggleIcons[0][1])).drawBitmap(
                bitmap,
                (screen.toggleIcons[0][1].getWidth() - bitmap.getWidth()) / 2,
                (screen.toggleIcons[0][1].getHeight() - bitmap.getHeight()) / 2,
                null);
            bitmap.recycle();
            // apply music note bitmaps
            bitmap = AppResources.loadAsset(screen.activity, "images/buttons/music_on.png");
            (new Canvas(screen.toggleIcons[1][0])).drawBitmap(
                bitmap,
                (screen.toggleIcons[1][0].getWidth() - bitmap.getWidth()) / 2,
                (screen.toggleIcons[1][0].getHeight() - bitmap.getHeight()) / 2,
                null);
            bitmap.recycle();
            bitmap = AppResources.loadAsset(screen.activity, "images/buttons/music_off.png");
            (new Canvas(screen.toggleIcons[1][1])).drawBitmap(
                bitmap,
                (screen.toggleIcons[1][1].getWidth() - bitmap.getWidth()) / 2,
                (screen.toggleIcons[1][1].getHeight() - bitmap.getHeight()) / 2,
                null);
            bitmap.recycle();
            // define clickable tabs for the sound and music corresponding to the current settings 
            ImageView soundImageView = (ImageView) screen.dialogPause.findViewById(R.id.image_checkbox_sfx);
            // Column 1 (off) is shown when the flag is true; the toggle listeners flip the flag
            // and pick from the same pair.
            soundImageView.setImageBitmap(Settings2.soundOff ? screen.toggleIcons[0][1] : screen.toggleIcons[0][0]);
            soundImageView.setOnClickListener(new SfxToggleListener(this));
            ImageView musicImageView = (ImageView) screen.dialogPause.findViewById(R.id.image_checkbox_music);
            musicImageView.setImageBitmap(Settings2.musicOff ? screen.toggleIcons[1][1] : screen.toggleIcons[1][0]);
            musicImageView.setOnClickListener(new MusicToggleListener(this));
            WindowManager.LayoutParams layoutParams = screen.dialogPause.getWindow().getAttributes();
            // The window attributes are read, changed and written back so only the dim level of
            // the board behind changes.
            layoutParams.dimAmount = 0.4f;
            screen.dialogPause.getWindow().setAttributes(layoutParams);
        }
        // Input is locked only when the dialog is actually being shown, which keeps each lock
        // paired with the unlock in MenuDismissListener.
        if (!screen.dialogPause.isShowing()) {
            // The lock is taken before show() so no board tap slips through while the menu opens.
            screen.setInputLocked(true);
            screen.dialogPause.show();
        }
    }
}
