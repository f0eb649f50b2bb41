/*
 * Opens the manual from the pause menu, passing the extra "doc" with the English how-to-play HTML
 * file name.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.Intent;
import android.view.View;

import com.hk.quaralia.android.games.ludo.ManualActivity;

final class HowToPlayListener implements View.OnClickListener {
    final MenuDialogThread thread;

    HowToPlayListener(MenuDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onClick(View view) {
        // Dismissing first runs MenuDismissListener, so board input is unlocked before the manual
        // activity starts.
        thread.screen.dialogPause.dismiss();
        Intent intent = new Intent(thread.screen.activity, ManualActivity.class);
        intent.putExtra("doc", "how_to_play_en.html");
        thread.screen.activity.startActivity(intent);
    }

}
