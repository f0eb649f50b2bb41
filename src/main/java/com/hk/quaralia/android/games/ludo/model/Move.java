/*
 * A serializable move: a start value, a distance, and a path array stored by reference.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.io.Serializable;

public final class Move implements Serializable {
   public int from;
   public int distance;
   public int[] path;

   public Move(int from, int distance, int[] path) {
      this.from = from;
      this.distance = distance;
      this.path = path;
   }
}
