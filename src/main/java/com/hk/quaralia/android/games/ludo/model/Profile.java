package com.hk.quaralia.android.games.ludo.model;

import java.util.Vector;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class Profile {
   public int wins = 0;
   public int score;
   public int targetScore = 21;
   public int[] unlockedLevels;
   public String gameChecksum = ".";
   public Vector moveLog = new Vector();
   public Vector pendingMoves = new Vector();

   public Profile() {
      // unlockedLevels has one entry per AppResources.maxScores entry, all starting at zero.
      this.unlockedLevels = new int[AppResources.maxScores.length];
   }
}
