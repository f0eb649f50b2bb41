/*
 * Runs on its own thread to report an unlocked achievement. When the shared games client exists
 * and is connected, it calls i with the achievement's service id. It then shows a local
 * notification whose bitmap is built from the first player slot's home color and the achievement.
 */
package com.hk.quaralia.android.games.ludo.selection;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class AchievementNotifier extends Thread {
    final SettingsPanel panel;
    private final Achievement achievement;

    AchievementNotifier(SettingsPanel panel, Achievement achievement) {
        this.panel = panel;
        this.achievement = achievement;
    }

    @Override
    public final void run() {
        if (GamesManager.gamesClient != null && GamesManager.gamesClient.isConnected()) {
            GamesManager.gamesClient.i(achievement.serviceId);
        }

        // The notification is shown even when the client is absent or disconnected.
        AppResources.showNotification(this.panel.context, AppResources.loadBitmap(this.panel.context, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], achievement),
                "Achievement unlocked:", achievement.label);
    }
}
