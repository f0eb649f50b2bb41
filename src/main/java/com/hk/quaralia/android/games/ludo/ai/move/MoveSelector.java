/*
 * Chooses which piece the player at index game.playerCount moves with the current die, and appends
 * that choice to game.moveQueue. chooseMove gathers that player's selected pieces through
 * insertCandidate, which keeps one per path index, and totals every player's remaining distance to
 * find the leading opponent. A single candidate is queued as it is. Otherwise each candidate is
 * scored on several things: the foreign pieces countDanger finds behind it before and after the
 * move, reaching the stretch past index 54, a target beyond the roll, and landing on a foreign
 * piece. The best score is queued.
 */
package com.hk.quaralia.android.games.ludo.ai.move;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Move;
import com.hk.quaralia.android.games.ludo.piece.DiceSprite;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;

import java.util.Vector;

public final class MoveSelector {
   // Keeps one candidate per path index, preferring the piece with the higher cell slot.
   private static void insertCandidate(Vector candidates, PlayerPiece piece) {
      // The method keeps at most one entry per path index, so the first match found is the only
      // one. Example: with pieces at 7 and 12 listed, a new piece at 12 with a higher cell slot
      // replaces the 12 in place and keeps list order. With a lower or equal slot the list is left
      // unchanged.
      int index = candidates.size() - 1;

      while(index >= 0) {
         PlayerPiece other = (PlayerPiece)candidates.elementAt(index);
         if (piece.getPathIndex() != other.getPathIndex()) {
            --index;
         } else {
            if (piece.getCellSlot() > other.getCellSlot()) {
               candidates.remove(index);
               candidates.insertElementAt(piece, index);
            }

            return;
         }
      }

      candidates.add(piece);
   }

   // Counts foreign pieces on the six cells behind the given path index.
   private static int countDanger(PlayerPiece piece, int pathIndex, Vector wrapPath, Vector nextPath, Vector oppositePath, Vector previousPath) {
      Vector path = piece.getPath();
      int danger = 0;
      // Indexes below 5 and above 54 have no six-cell window here and report 0; chooseMove also
      // skips the after-move count for targets there.
      if (pathIndex < 5 || pathIndex > 54) {
         return 0;
      } else {
         Vector cells = new Vector();

         // Collects cells pathIndex-6 to pathIndex-1; those below index 5 come from wrapPath at 13
         // + cellIndex, so for pathIndex 7 cells 1 to 4 map to wrapPath 14 to 17 and cells 5 and 6
         // come from the piece's own path.
         for(int cellIndex = pathIndex - 6; cellIndex < pathIndex; ++cellIndex) {
            if (cellIndex < 5) {
               cells.add((PieceRing)wrapPath.elementAt(17 - (4 - cellIndex)));
            } else {
               cells.add((PieceRing)path.elementAt(cellIndex));
            }
         }

         for(int cell = 0; cell < cells.size(); ++cell) {
            // Only the top piece of each ring is checked, so each cell adds at most one and the
            // result lies between 0 and 6.
            PlayerPiece occupant = ((PieceRing)cells.elementAt(cell)).getLastPiece();
            if (occupant != null && occupant.getPath() != path) {
               ++danger;
               // an occupant at path index 49..54 in its own player's zone does not count
               if ((pathIndex < 16 || pathIndex > 21 || occupant.getPath() != nextPath) && (pathIndex < 29 || pathIndex > 34 || occupant.getPath() != oppositePath) && (pathIndex < 42 || pathIndex > 47 || occupant.getPath() != previousPath) || occupant.getPathIndex() > 54 || occupant.getPathIndex() < 49) {
                  continue;
               }

               // Undone when the occupant is at its own index 49 to 54 and this pathIndex is
               // 16..21 with the occupant on nextPath, 29..34 on oppositePath, or 42..47 on
               // previousPath.
               --danger;
            }
         }

         return danger;
      }
   }

   public static void chooseMove(GameBoardView board) {
      Game game = board.getGameState();
      DiceSprite dice = board.getDice();
      // A frame of -1 queues a move whose only argument is -1, with no piece chosen.
      if (dice.getFrame() == -1) {
         game.moveQueue.add(new Move(0, 1, new int[]{-1}));
      } else {
         // Frame 0 means one step, so frame 2 gives 3 steps.
         int steps = dice.getFrame() + 1;
         PlayerPiece[][] pieces = board.getPieces();
         int[] remaining = new int[4];
         int[] movedCounts = new int[4];
         int[] selectableCounts = new int[4];
         Vector candidates = new Vector();

         for(int player = 0; player < pieces.length; ++player) {
            // Players whose type is 2 are skipped entirely, adding neither candidates nor
            // remaining distance.
            if (game.settings.playerTypes[player] != 2) {
               for(int slot = 0; slot < pieces[player].length; ++slot) {
                  PlayerPiece piece = pieces[player][slot];
                  if (piece.isSelected()) {
                     ++selectableCounts[player];
                     // Only the current player's selected pieces become candidates; every counted
                     // player's pieces feed the distance tallies below.
                     if (player == game.playerCount) {
                        insertCandidate(candidates, piece);
                     }
                  }

                  if (piece.getCaptures() == 0) {
                     movedCounts[player] += piece.getPathIndex() == piece.getStartIndex() ? 0 : 1;
                     // Pieces below index 4 count as if at 4, so a piece at 10 adds the path size
                     // minus 10; only pieces whose getCaptures() is 0 are tallied.
                     remaining[player] += piece.getPath().size() - Math.max(4, piece.getPathIndex());
                  }
               }
            }
         }

         if (candidates.size() == 1) {
            game.moveQueue.add(new Move(10, 2, new int[]{((PlayerPiece)candidates.elementAt(0)).getHomeIndex(), steps}));
         } else {
            // Opponents are taken relative to the current index modulo 4: with index 3 they are 0,
            // 1 and 2.
            int nextPlayer = (game.playerCount + 1) % 4;
            int oppositePlayer = (game.playerCount + 2) % 4;
            int previousPlayer = (game.playerCount + 3) % 4;
            int closerPlayer;
            // Strict comparisons let ties go to the earlier opponent: remaining 40, 30, 30 for
            // next, opposite and previous picks opposite, since 30 < 30 fails.
            if (remaining[oppositePlayer] < remaining[nextPlayer]) {
               closerPlayer = oppositePlayer;
            } else {
               closerPlayer = nextPlayer;
            }

            // the opponent with the least distance left
            int leadingPlayer;
            if (remaining[previousPlayer] < remaining[closerPlayer]) {
               leadingPlayer = previousPlayer;
            } else {
               leadingPlayer = closerPlayer;
            }

            // Landing checks read the first candidate's path for every candidate, and wrapPath,
            // the previous player's path, supplies countDanger's cells before index 5.
            Vector ownPath = ((PlayerPiece)candidates.elementAt(0)).getPath();
            Vector wrapPath = board.getPieces()[(game.playerCount + 3) % 4][0].getPath();
            int[] dangerBefore = new int[candidates.size()];
            int[] dangerAfter = new int[candidates.size()];
            int[] advance = new int[candidates.size()];
            int[] dangerDelta = new int[candidates.size()];
            int[] fromIndex = new int[candidates.size()];
            int[] toIndex = new int[candidates.size()];
            int[] scores = new int[candidates.size()];

            for(int index = 0; index < candidates.size(); ++index) {
               dangerBefore[index] = countDanger((PlayerPiece)candidates.elementAt(index), ((PlayerPiece)candidates.elementAt(index)).getPathIndex(), wrapPath, pieces[nextPlayer][0].getPath(), pieces[oppositePlayer][0].getPath(), pieces[previousPlayer][0].getPath());
               fromIndex[index] = ((PlayerPiece)candidates.elementAt(index)).getPathIndex();
               toIndex[index] = ((PlayerPiece)candidates.elementAt(index)).targetIndex(steps);
               advance[index] = toIndex[index] - fromIndex[index];
               // Targets outside 5..54 keep dangerAfter at 0, so their delta is minus the current
               // danger.
               if (toIndex[index] > 4 && toIndex[index] < 55) {
                  dangerAfter[index] = countDanger((PlayerPiece)candidates.elementAt(index), toIndex[index], wrapPath, pieces[nextPlayer][0].getPath(), pieces[oppositePlayer][0].getPath(), pieces[previousPlayer][0].getPath());
               }

               dangerDelta[index] = dangerAfter[index] - dangerBefore[index];
               // Entering past 54: the drop in danger is added, then 2 more if positive, else 1.
               // Danger 2 before and 0 after gives delta -2, score 2, then 4; unchanged danger
               // gives 1.
               if (fromIndex[index] < 55 && toIndex[index] > 54) {
                  scores[index] += -dangerDelta[index];
                  if (scores[index] > 0) {
                     scores[index] += 2;
                  } else {
                     ++scores[index];
                  }
               } else if (fromIndex[index] > 54) {
                  // A piece already past 54 gains 1 only when its target falls below 4, and loses
                  // 1 otherwise.
                  if (toIndex[index] >= 4) {
                     --scores[index];
                  } else {
                     ++scores[index];
                  }
               } else if (game.settings.ruleLevel > 0 && dangerDelta[index] != 0) {
                  scores[index] += dangerDelta[index] < 0 ? 1 : -1;
               }

               // advance exceeds steps only when targetIndex carries the piece further than the
               // roll alone.
               if (game.settings.ruleLevel > 0 && advance[index] > steps) {
                  ++scores[index];
               }

               // landing on a foreign piece scores, more so when it belongs to the leading opponent
               if (((PieceRing)ownPath.elementAt(toIndex[index])).getLastPiece() != null) {
                  Vector occupantPath = ((PieceRing)ownPath.elementAt(toIndex[index])).getLastPiece().getPath();
                  if (occupantPath != ownPath) {
                     ++scores[index];
                     if (board.getPieces()[leadingPlayer][0].getPath() == occupantPath) {
                        ++scores[index];
                     }
                  }
               }
            }

            int best = 0;

            // Each candidate is compared with the best so far, so best ends at the highest score.
            // Equal scores move best only at rule level 2 or above, toward the further target or
            // a wrap from past 54 to below 4.
            for(int index = 0; index < scores.length - 1; ++index) {
               // The ruleLevel test binds only to the tie clause, so a strictly higher score moves
               // best at any rule level.
               if (scores[best] < scores[index + 1] || scores[best] == scores[index + 1] && (toIndex[best] < toIndex[index + 1] || fromIndex[best] > 54 && fromIndex[index + 1] < 4) && game.settings.ruleLevel >= 2) {
                  best = index + 1;
               }
            }

            PlayerPiece chosen = (PlayerPiece)candidates.elementAt(best);
            // Same argument shape as the single-candidate move: the chosen piece's home index and
            // the step count.
            game.moveQueue.add(new Move(15, 2, new int[]{chosen.getHomeIndex(), steps}));
         }
      }
   }
}
