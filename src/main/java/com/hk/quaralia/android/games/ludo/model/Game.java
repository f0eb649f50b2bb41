/*
 * Holds the state of one match: 4x4 position and score tables, the current turn, the player count
 * and mode, and several vectors. nextMove takes moves from moveQueue in first-in, first-out order
 * into currentMove.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.io.Serializable;
import java.util.Vector;

public final class Game implements Serializable {
   public Settings2 settings;
   public int[][] positions;
   public int[][] scores;
   public int turn;
   public int playerCount;
   public int mode;
   public Vector history;
   public Move currentMove;
   public int selectedToken;
   public Vector events;
   public Vector moveQueue;
   public int round;

   public Game(int playerCount, int mode) {
      this.positions = new int[4][4];
      this.scores = new int[4][4];
      this.turn = 0;
      this.history = new Vector();
      this.selectedToken = -1;
      this.events = new Vector();
      this.moveQueue = new Vector();
      this.round = 0;
      this.playerCount = playerCount;
      this.mode = mode;
   }

   /**
    * Returns false and leaves currentMove untouched when the queue is empty; otherwise it removes
    * the head of the queue and makes it current.
    */
   public final boolean nextMove() {
      boolean hasMove = false;
      if (this.moveQueue.size() > 0) {
         this.currentMove = (Move)this.moveQueue.remove(0);
         hasMove = true;
      }

      return hasMove;
   }
}
