/*
 * Keeps sign-in clients, a status value and an id lookup table in static fields shared by the
 * whole app, and drives them through three static calls. connect discards any existing clients,
 * rebuilds appStateClient and gamesClient from the activity with two scope strings, and resets
 * state. syncAchievements fills idMap from GameConstants on first use. For sync type 0, it calls
 * gamesClient.i with each id whose entry is in AchievementTracker.closedGroups. signOut
 * disconnects and drops both clients and the table. connect must leave a non-null gamesClient
 * before a type-0 sync meets a matching entry.
 */
package com.hk.quaralia.android.games.ludo.services;

import com.google.android.gms.a.c;
import com.google.android.gms.a.e;
import com.google.android.gms.games.g;
import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Hashtable;

public final class GamesManager {
    // Maps service ids to the game's entries; built on first sync
    private static Hashtable idMap = null;

    /**
     * These are plain non-final ints. state is set back to STATE_NONE at the end of connect,
     * syncAchievements and signOut alike.
     */
    public static int STATE_NONE = 0;
    public static int STATE_ACTIVE = 1;
    public static int state = STATE_NONE;
    public static c appStateClient = null;
    public static boolean signInPending = false;
    public static boolean resolving = false;
    public static com.google.android.gms.games.c gamesClient = null;
    /**
     * signOut sets apiClient to null, and no method in this class assigns it anything else.
     */
    public static com.google.android.gms.common.a apiClient = null;

    public static void connect(LudoTitleActivity activity) {
        // Existing clients are disconnected and dropped first, so a repeated connect does not
        // leave an earlier client connected alongside the new one.
        if (appStateClient != null) {
            appStateClient.disconnect();
            appStateClient = null;
        }
        if (gamesClient != null) {
            gamesClient.disconnect();
            gamesClient = null;
        }
        // Each build sits in its own try that catches both Error and Exception. A failure leaves
        // that field null, and the other client is still attempted; nothing is logged or rethrown.
        try {
            appStateClient = new e(activity, activity, activity).a("https://www.googleapis.com/auth/appstate", "https://www.googleapis.com/auth/games").C();
        } catch (Error e) {
        } catch (Exception e2) {
        }
        try {
            gamesClient = new g(activity, activity, activity).aB().b("https://www.googleapis.com/auth/appstate", "https://www.googleapis.com/auth/games").aC();
        } catch (Error e3) {
        } catch (Exception e4) {
        }
        state = STATE_NONE;
    }

    public static void syncAchievements(int syncType, com.google.android.gms.games.a.b games) {
        // Building is lazy: the first call after class load, or after signOut, fills the table,
        // and later calls reuse it unchanged.
        if (idMap == null) {
            idMap = new Hashtable();
            idMap.put(GameConstants.ITEM_0.serviceId, GameConstants.ITEM_0);
            idMap.put(GameConstants.ITEM_21.serviceId, GameConstants.ITEM_21);
            idMap.put(GameConstants.ITEM_22.serviceId, GameConstants.ITEM_22);
            idMap.put(GameConstants.ITEM_23.serviceId, GameConstants.ITEM_23);
            idMap.put(GameConstants.ITEM_32.serviceId, GameConstants.ITEM_32);
            idMap.put(GameConstants.ITEM_58.serviceId, GameConstants.ITEM_58);
            idMap.put(GameConstants.ITEM_34.serviceId, GameConstants.ITEM_34);
            idMap.put(GameConstants.ITEM_35.serviceId, GameConstants.ITEM_35);
            idMap.put(GameConstants.ITEM_24.serviceId, GameConstants.ITEM_24);
            idMap.put(GameConstants.ITEM_25.serviceId, GameConstants.ITEM_25);
            idMap.put(GameConstants.ITEM_36.serviceId, GameConstants.ITEM_36);
            idMap.put(GameConstants.ITEM_37.serviceId, GameConstants.ITEM_37);
            idMap.put(GameConstants.ITEM_38.serviceId, GameConstants.ITEM_38);
            idMap.put(GameConstants.ITEM_39.serviceId, GameConstants.ITEM_39);
            idMap.put(GameConstants.ITEM_26.serviceId, GameConstants.ITEM_26);
            idMap.put(GameConstants.ITEM_27.serviceId, GameConstants.ITEM_27);
            idMap.put(GameConstants.ITEM_40.serviceId, GameConstants.ITEM_40);
            idMap.put(GameConstants.ITEM_41.serviceId, GameConstants.ITEM_41);
            idMap.put(GameConstants.ITEM_42.serviceId, GameConstants.ITEM_42);
            idMap.put(GameConstants.ITEM_43.serviceId, GameConstants.ITEM_43);
            idMap.put(GameConstants.ITEM_30.serviceId, GameConstants.ITEM_30);
            idMap.put(GameConstants.ITEM_31.serviceId, GameConstants.ITEM_31);
            idMap.put(GameConstants.ITEM_44.serviceId, GameConstants.ITEM_44);
            idMap.put(GameConstants.ITEM_45.serviceId, GameConstants.ITEM_45);
            idMap.put(GameConstants.ITEM_46.serviceId, GameConstants.ITEM_46);
            idMap.put(GameConstants.ITEM_38.serviceId, GameConstants.ITEM_38);
            idMap.put(GameConstants.ITEM_28.serviceId, GameConstants.ITEM_28);
            idMap.put(GameConstants.ITEM_29.serviceId, GameConstants.ITEM_29);
            idMap.put(GameConstants.ITEM_48.serviceId, GameConstants.ITEM_48);
            idMap.put(GameConstants.ITEM_49.serviceId, GameConstants.ITEM_49);
            idMap.put(GameConstants.ITEM_50.serviceId, GameConstants.ITEM_50);
            idMap.put(GameConstants.ITEM_51.serviceId, GameConstants.ITEM_51);
            idMap.put(GameConstants.ITEM_56.serviceId, GameConstants.ITEM_56);
            idMap.put(GameConstants.ITEM_57.serviceId, GameConstants.ITEM_57);
            idMap.put(GameConstants.ITEM_52.serviceId, GameConstants.ITEM_52);
            idMap.put(GameConstants.ITEM_53.serviceId, GameConstants.ITEM_53);
            idMap.put(GameConstants.ITEM_33.serviceId, GameConstants.ITEM_33);
            idMap.put(GameConstants.ITEM_59.serviceId, GameConstants.ITEM_59);
            idMap.put(GameConstants.ITEM_54.serviceId, GameConstants.ITEM_54);
            idMap.put(GameConstants.ITEM_55.serviceId, GameConstants.ITEM_55);
            idMap.put(GameConstants.ITEM_60.serviceId, GameConstants.ITEM_60);
        }
        // Only syncType 0 does any work, and any other value skips straight to resetting state.
        // For type 0, games must be non-null and implement Iterable, or the cast and the loop
        // throw.
        switch (syncType) {
            case 0:
                for (com.google.android.gms.games.a.a gInfo : (Iterable<com.google.android.gms.games.a.a>) games) {
                    // Entries whose getState() is 0 are skipped. For the rest, the string from
                    // aH() is looked up in idMap; an id absent from idMap yields null, and that
                    // null goes into the closedGroups check.
                    if (gInfo.getState() != 0) {
                        String gId = gInfo.aH();
                        if (AchievementTracker.closedGroups.contains(idMap.get(gId))) {
                            // gamesClient is used without a null check. If connect failed to build
                            // it, this line throws NullPointerException at the first matching
                            // entry.
                            gamesClient.i(gId);
                        }
                    }
                }
                break;
        }
        state = STATE_NONE;
    }

    public static void signOut() {
        // Each client is disconnected only while connected or connecting, and
        // AppResources.logDebug() is called after each disconnect. The field is nulled either way.
        if (appStateClient != null && (appStateClient.isConnected() || appStateClient.isConnecting())) {
            appStateClient.disconnect();
            AppResources.logDebug();
        }
        appStateClient = null;
        if (gamesClient != null && (gamesClient.isConnected() || gamesClient.isConnecting())) {
            gamesClient.disconnect();
            AppResources.logDebug();
        }
        gamesClient = null;
        apiClient = null;
        state = STATE_NONE;
        // Discarding the table makes the next syncAchievements rebuild it from GameConstants.
        if (idMap != null) {
            idMap.clear();
            idMap = null;
        }
    }
}
