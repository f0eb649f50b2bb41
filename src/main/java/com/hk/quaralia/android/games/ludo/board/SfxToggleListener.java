package com.hk.quaralia.android.games.ludo.board;

import android.view.View;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Flips Settings2.soundOff and enables sound effects with the negated flag. The tapped icon is
 * redrawn to match.
 */
final class SfxToggleListener implements View.OnClickListener {
    final MenuDialogThread menu;

    SfxToggleListener(MenuDialogThread menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        // The flag is flipped first; the player and the icon both read the new value.
        Settings2.soundOff = (!Settings2.soundOff);
        AppResources.SoundPlayer.setSoundEnabled(!Settings2.soundOff);
        ((ImageView)view).setImageBitmap(
            Settings2.soundOff ? menu.screen.toggleIcons[0][1] : menu.screen.toggleIcons[0][0]
        );
    }

}
