package com.hk.quaralia.android.games.ludo.board;

import android.view.View;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Flips Settings2.musicOff and enables music with the negated flag. The tapped icon is redrawn
 * to match.
 */
final class MusicToggleListener implements View.OnClickListener {
    final MenuDialogThread menu;

    MusicToggleListener(MenuDialogThread menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        // The flag is flipped first; the player and the icon both read the new value.
        Settings2.musicOff = (!Settings2.musicOff);
        AppResources.SoundPlayer.setMusicEnabled(!Settings2.musicOff);
        ((ImageView)view).setImageBitmap(
            Settings2.musicOff ? menu.screen.toggleIcons[1][1] : menu.screen.toggleIcons[1][0]
        );
    }

}
