/*
 * Tracks unlocked token ids as bits in a 256-byte bitmap held by each instance, while static
 * vectors hold the shared catalogue: which ids each group owns, which of those are still
 * available, and which groups are complete. A group with trophyId t and requiredCount n owns ids
 * t*16 to t*16+n-1, plus t*16+15 for its final slot. recompute ORs the bitmaps of
 * AppResources.localTracker and AppResources.remoteTracker and from them rebuilds availableIds,
 * group progress and lockedIds. It then calls updateGroups, which fills closedGroups and reorders
 * ownedGroups. isBitSet, countUnlocked and recompute read both of those trackers, so both must
 * exist before these are called.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.util.Hashtable;
import java.util.Vector;

import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class AchievementTracker {
   /**
    * 256 bytes, so ids run from 0 to 2047; a larger id throws in the bitmap lookups.
    */
   private static int bitmapSize = 256;
   /**
    * Maps each trophyId, boxed as an Integer, to its Achievement; other methods find a token's
    * group with byId.get(id / 16).
    */
   public static Hashtable byId = null;
   /**
    * Every raw id from the groups passed to addToAllIds; a set bit that is in here but not in
    * unlockedIds is copied to lockedIds.
    */
   public static Vector allIds = null;
   /**
    * Ids from unlockedIds whose bit is set in neither tracker's bitmap; recompute rebuilds it, and
    * unlockToken removes single entries.
    */
   public static Vector availableIds = null;
   /**
    * Every mapped id of the groups passed to registerGroup, in registration order and without
    * duplicates.
    */
   public static Vector unlockedIds = null;
   /**
    * Ids set in a bitmap that are in allIds but not in unlockedIds; entries are only added, never
    * removed.
    */
   public static Vector lockedIds = null;
   /**
    * Achievement objects of registered groups that have no id left in availableIds.
    */
   public static Vector closedGroups = null;
   public static Vector cachedIds = new Vector();
   /**
    * TrophyIds of the registered groups; updateGroups sorts them by descending progress.
    */
   public static Vector ownedGroups = null;
   /**
    * Bit id % 8 of byte id / 8 is set when token id is unlocked in this tracker.
    */
   private byte[] bitmap;
   /**
    * Positions of the set bits in ascending order; loadBitmap rebuilds it and unlockToken inserts
    * into it.
    */
   private Vector bitIndexes;

   public AchievementTracker() {
      this.bitmap = new byte[bitmapSize];
      this.bitIndexes = new Vector();
      // The shared catalogue is built only while unlockedIds is null, which is true for the first
      // instance and again after resetAll. Only the instance that builds it gets the first group
      // preset by unlockFirstGroup; every other instance starts with an all-zero bitmap.
      if (null == unlockedIds) {
         byId = new Hashtable();
         byId.put(GameConstants.ITEM_6.trophyId, GameConstants.ITEM_6);
         byId.put(GameConstants.ITEM_7.trophyId, GameConstants.ITEM_7);
         byId.put(GameConstants.ITEM_8.trophyId, GameConstants.ITEM_8);
         byId.put(GameConstants.ITEM_9.trophyId, GameConstants.ITEM_9);
         byId.put(GameConstants.ITEM_10.trophyId, GameConstants.ITEM_10);
         byId.put(GameConstants.ITEM_11.trophyId, GameConstants.ITEM_11);
         byId.put(GameConstants.ITEM_12.trophyId, GameConstants.ITEM_12);
         byId.put(GameConstants.ITEM_13.trophyId, GameConstants.ITEM_13);
         byId.put(GameConstants.ITEM_14.trophyId, GameConstants.ITEM_14);
         byId.put(GameConstants.ITEM_15.trophyId, GameConstants.ITEM_15);
         byId.put(GameConstants.ITEM_0.trophyId, GameConstants.ITEM_0);
         byId.put(GameConstants.ITEM_21.trophyId, GameConstants.ITEM_21);
         byId.put(GameConstants.ITEM_22.trophyId, GameConstants.ITEM_22);
         byId.put(GameConstants.ITEM_23.trophyId, GameConstants.ITEM_23);
         byId.put(GameConstants.ITEM_32.trophyId, GameConstants.ITEM_32);
         byId.put(GameConstants.ITEM_34.trophyId, GameConstants.ITEM_34);
         byId.put(GameConstants.ITEM_35.trophyId, GameConstants.ITEM_35);
         byId.put(GameConstants.ITEM_24.trophyId, GameConstants.ITEM_24);
         byId.put(GameConstants.ITEM_25.trophyId, GameConstants.ITEM_25);
         byId.put(GameConstants.ITEM_29.trophyId, GameConstants.ITEM_29);
         byId.put(GameConstants.ITEM_28.trophyId, GameConstants.ITEM_28);
         byId.put(GameConstants.ITEM_44.trophyId, GameConstants.ITEM_44);
         byId.put(GameConstants.ITEM_45.trophyId, GameConstants.ITEM_45);
         byId.put(GameConstants.ITEM_36.trophyId, GameConstants.ITEM_36);
         byId.put(GameConstants.ITEM_37.trophyId, GameConstants.ITEM_37);
         byId.put(GameConstants.ITEM_38.trophyId, GameConstants.ITEM_38);
         byId.put(GameConstants.ITEM_39.trophyId, GameConstants.ITEM_39);
         byId.put(GameConstants.ITEM_30.trophyId, GameConstants.ITEM_30);
         byId.put(GameConstants.ITEM_31.trophyId, GameConstants.ITEM_31);
         byId.put(GameConstants.ITEM_40.trophyId, GameConstants.ITEM_40);
         byId.put(GameConstants.ITEM_41.trophyId, GameConstants.ITEM_41);
         byId.put(GameConstants.ITEM_42.trophyId, GameConstants.ITEM_42);
         byId.put(GameConstants.ITEM_43.trophyId, GameConstants.ITEM_43);
         byId.put(GameConstants.ITEM_46.trophyId, GameConstants.ITEM_46);
         byId.put(GameConstants.ITEM_47.trophyId, GameConstants.ITEM_47);
         byId.put(GameConstants.ITEM_26.trophyId, GameConstants.ITEM_26);
         byId.put(GameConstants.ITEM_27.trophyId, GameConstants.ITEM_27);
         byId.put(GameConstants.ITEM_48.trophyId, GameConstants.ITEM_48);
         byId.put(GameConstants.ITEM_49.trophyId, GameConstants.ITEM_49);
         byId.put(GameConstants.ITEM_50.trophyId, GameConstants.ITEM_50);
         byId.put(GameConstants.ITEM_51.trophyId, GameConstants.ITEM_51);
         byId.put(GameConstants.ITEM_52.trophyId, GameConstants.ITEM_52);
         byId.put(GameConstants.ITEM_53.trophyId, GameConstants.ITEM_53);
         byId.put(GameConstants.ITEM_54.trophyId, GameConstants.ITEM_54);
         byId.put(GameConstants.ITEM_55.trophyId, GameConstants.ITEM_55);
         byId.put(GameConstants.ITEM_56.trophyId, GameConstants.ITEM_56);
         byId.put(GameConstants.ITEM_57.trophyId, GameConstants.ITEM_57);
         byId.put(GameConstants.ITEM_33.trophyId, GameConstants.ITEM_33);
         byId.put(GameConstants.ITEM_58.trophyId, GameConstants.ITEM_58);
         byId.put(GameConstants.ITEM_59.trophyId, GameConstants.ITEM_59);
         byId.put(GameConstants.ITEM_60.trophyId, GameConstants.ITEM_60);
         byId.put(GameConstants.ITEM_61.trophyId, GameConstants.ITEM_61);
         // allIds covers only the ten groups added here, not every group in byId.
         allIds = new Vector();
         addToAllIds(GameConstants.ITEM_6);
         addToAllIds(GameConstants.ITEM_7);
         addToAllIds(GameConstants.ITEM_8);
         addToAllIds(GameConstants.ITEM_9);
         addToAllIds(GameConstants.ITEM_10);
         addToAllIds(GameConstants.ITEM_11);
         addToAllIds(GameConstants.ITEM_12);
         addToAllIds(GameConstants.ITEM_13);
         addToAllIds(GameConstants.ITEM_14);
         addToAllIds(GameConstants.ITEM_15);
         unlockedIds = new Vector();
         availableIds = new Vector();
         lockedIds = new Vector();
         // The vectors must exist before registerGroup runs, because it writes into unlockedIds,
         // availableIds and ownedGroups.
         ownedGroups = new Vector();
         registerGroup(GameConstants.ITEM_0);
         registerGroup(GameConstants.ITEM_21);
         registerGroup(GameConstants.ITEM_22);
         registerGroup(GameConstants.ITEM_23);
         closedGroups = new Vector();
         // This has to run after registerGroup, because it removes the first group's ids from the
         // filled availableIds.
         this.unlockFirstGroup();
      }

   }

   public static boolean isUnlocked(int id) {
      return isBitSet(id);
   }

   /**
    * Returns the first available id in the 16-id block that contains id. For example, id 37 falls
    * in block 32..47; if 40 and 47 are available, 47 is dropped and 40 is returned. When nothing
    * in the block is available, or availableIds is empty, it returns -(block start + 15), which is
    * -47 here. An id of -1 skips the search and yields -15.
    */
   public static int nearestAvailable(int id) {
      int result;
      if (null != availableIds && availableIds.size() != 0) {
         int groupLast = 0;
         Vector candidates = new Vector();
         if (-1 != id) {
            // Integer division rounds down to the start of the block: 37 / 16 * 16 = 32.
            int current = id / 16 * 16;
            int end = current + 16;
            groupLast = end - 1;

            for(; current < end; ++current) {
               if (availableIds.contains(current)) {
                  candidates.add(current);
               }
            }
         }

         if (candidates.size() == 0) {
            result = -(Math.abs(id / 16) * 16 + 15);
         } else {
            // the group's last id is only offered when nothing else in the group is left
            if (candidates.size() > 1) {
               candidates.remove(Integer.valueOf(groupLast));
            }

            result = (Integer)candidates.firstElement();
         }
      } else {
         result = -(Math.abs(id / 16) * 16 + 15);
      }

      return result;
   }

   /**
    * Adds every id of the group to unlockedIds and availableIds once; a group already in
    * ownedGroups is skipped.
    */
   public static void registerGroup(Achievement group) {
      if (!ownedGroups.contains(group.trophyId)) {
         // Example: trophyId 2 with requiredCount 3 gives ids 32, 33 and 34, plus 47 in place of
         // 35. The inclusive loop visits requiredCount + 1 slots.
         int first = group.trophyId * 16;
         int last = first + group.requiredCount;

         for(int id = first; id <= last; ++id) {
            // the final slot of a group maps to the group's last id
            Integer key = id == last ? first + 16 - 1 : id;
            if (!unlockedIds.contains(key)) {
               unlockedIds.add(key);
               availableIds.add(key);
            }
         }

         ownedGroups.add(group.trophyId);
      }

   }

   /**
    * ORs the two trackers' trimmed bitmaps byte by byte into an array as long as the longer one.
    * It returns that array encrypted, or null if the cipher throws.
    */
   public static byte[] mergeBitmaps(AchievementTracker first, AchievementTracker second) {
      byte[] firstBytes = trimBytes(first.bitmap);
      byte[] secondBytes = trimBytes(second.bitmap);
      byte[] merged = new byte[Math.max(firstBytes.length, secondBytes.length)];

      for(int i = 0; i < merged.length; ++i) {
         if (i < firstBytes.length) {
            merged[i] |= firstBytes[i];
         }

         if (i < secondBytes.length) {
            merged[i] |= secondBytes[i];
         }
      }

      return encrypt(merged);
   }

   /**
    * Adds the raw ids first to first + requiredCount, skipping duplicates. Unlike registerGroup,
    * it does not remap the last slot to first + 15.
    */
   private static void addToAllIds(Achievement group) {
      int id = group.trophyId * 16;

      for(int last = id + group.requiredCount; id <= last; ++id) {
         if (!allIds.contains(id)) {
            allIds.add(id);
         }
      }

   }

   /**
    * Counts the group's mapped ids, using the same mapping as registerGroup, that are set in
    * either tracker's bitmap.
    */
   public static int countUnlocked(Achievement group) {
      int count = 0;
      int first = group.trophyId * 16;
      int last = first + group.requiredCount;

      for(int id = first; id <= last; ++id) {
         if (isBitSet(Integer.valueOf(id == last ? first + 16 - 1 : id))) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Copies bytes into the fixed 256-byte bitmap. Shorter input is padded with zeros and anything
    * past 256 bytes is dropped. It then rebuilds bitIndexes and recomputes the shared state from
    * both trackers.
    */
   private void loadBitmap(byte[] bytes) {
      for(int i = 0; i < this.bitmap.length; ++i) {
         this.bitmap[i] = i >= bytes.length ? 0 : bytes[i];
      }

      this.bitIndexes.clear();

      for(int i = 0; i < this.bitmap.length; ++i) {
         byte bits = this.bitmap[i];
         if (bits != 0) {
            int base = i * 8;

            for(int bit = 0; bit < 8; ++bit) {
               // Bits are read from the low end first: a value of 5 (binary 101) in byte 2 adds
               // ids 16 and 18.
               if ((bits & 1) == 1) {
                  this.bitIndexes.add(base + bit);
               }

               // A right shift of a negative byte keeps copying the sign bit, but the loop stops
               // after 8 steps, so each original bit is read exactly once.
               bits = (byte)(bits >> 1);
            }
         }
      }

      recompute();
   }

   /**
    * Writing 15 sets the low four bits of the byte that holds the group's first id, because first
    * is a multiple of 16 and so starts a byte. This replaces the whole byte. Progress is set to 4
    * directly and recompute is not called.
    */
   private void unlockFirstGroup() {
      int first = GameConstants.ITEM_0.trophyId * 16;
      int index = first / 8;
      this.bitmap[index] = 15;
      this.bitIndexes.add(first);
      this.bitIndexes.add(first + 1);
      this.bitIndexes.add(first + 2);
      this.bitIndexes.add(first + 3);
      GameConstants.ITEM_0.progress = 4;
      availableIds.remove(Integer.valueOf(first));
      availableIds.remove(Integer.valueOf(first + 1));
      availableIds.remove(Integer.valueOf(first + 2));
      availableIds.remove(Integer.valueOf(first + 3));
   }

   /**
    * Resets availableIds to every registered id and zeroes each registered group's progress. It
    * then walks the bits of both trackers ORed together. A set bit for a registered id raises
    * progress on group id / 16 and removes the id from availableIds. A set bit that is only in
    * allIds is added to lockedIds.
    */
   public static synchronized void recompute() {
      availableIds.clear();

      int i;
      for(i = 0; i < unlockedIds.size(); ++i) {
         availableIds.add((Integer)unlockedIds.elementAt(i));
      }

      for(i = 0; i < ownedGroups.size(); ++i) {
         ((Achievement)byId.get(ownedGroups.elementAt(i))).progress = 0;
      }

      // The method is static and reads the two global trackers, not whichever instance triggered
      // it.
      byte[] primary = trimBytes(AppResources.localTracker.bitmap);
      byte[] secondary = trimBytes(AppResources.remoteTracker.bitmap);
      byte[] merged = new byte[Math.max(primary.length, secondary.length)];

      for(i = 0; i < merged.length; ++i) {
         if (i < primary.length) {
            merged[i] |= primary[i];
         }

         if (i < secondary.length) {
            merged[i] |= secondary[i];
         }
      }

      for(i = 0; i < merged.length; ++i) {
         byte bits = merged[i];
         if (bits != 0) {
            int base = i * 8;

            for(int bit = 0; bit < 8; ++bit) {
               if ((bits & 1) == 1) {
                  Integer id = base + bit;
                  if (unlockedIds.contains(id)) {
                     ((Achievement)byId.get(id / 16)).progress++;
                     availableIds.remove(id);
                  } else if (allIds.contains(id) && !lockedIds.contains(id)) {
                     lockedIds.add(id);
                  }
               }

               bits = (byte)(bits >> 1);
            }
         }
      }

      updateGroups();
   }

   /**
    * A group counts as complete when none of its mapped ids is still in availableIds.
    */
   private static synchronized void updateGroups() {
      closedGroups.clear();

      int i;
      int j;
      for(i = 0; i < ownedGroups.size(); ++i) {
         Achievement group = (Achievement)byId.get(ownedGroups.elementAt(i));
         int first = group.trophyId * 16;
         int last = first + group.requiredCount;
         boolean complete = true;

         for(int id = first; id <= last; ++id) {
            Integer key = id == last ? first + 16 - 1 : id;
            if (availableIds.contains(key)) {
               complete = false;
               break;
            }
         }

         if (complete) {
            closedGroups.add(group);
         }
      }

      // order groups by descending progress
      for(i = 0; i < ownedGroups.size() - 1; ++i) {
         for(j = i + 1; j < ownedGroups.size(); ++j) {
            if (((Achievement)byId.get(ownedGroups.elementAt(i))).progress < ((Achievement)byId.get(ownedGroups.elementAt(j))).progress) {
               int swapped = (Integer)ownedGroups.remove(j);
               ownedGroups.insertElementAt((Integer)ownedGroups.elementAt(i), j);
               ownedGroups.remove(i);
               ownedGroups.insertElementAt(swapped, i);
            }
         }
      }

   }

   /**
    * Registered ids that are set in at least one tracker. This is only current after recompute or
    * unlockToken has run.
    */
   public static synchronized int countTaken() {
      return unlockedIds.size() - availableIds.size();
   }

   /**
    * Drops trailing zero bytes but keeps at least one byte: [3,0,7,0,0] becomes [3,0,7], and an
    * all-zero bitmap becomes a single zero byte.
    */
   private static byte[] trimBytes(byte[] bytes) {
      int lastNonZero = 0;

      int i;
      for(i = 0; i < bytes.length; ++i) {
         if (bytes[i] != 0) {
            lastNonZero = i;
         }
      }

      i = lastNonZero + 1;
      byte[] trimmed = new byte[i];
      System.arraycopy(bytes, 0, trimmed, 0, i);
      return trimmed;
   }

   /**
    * Returns null if the cipher throws.
    */
   private static byte[] encrypt(byte[] bytes) {
      byte[] result = null;

      try {
         result = AesCipher.encryptBytes(trimBytes(bytes));
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * The first available id in block 0..15, or -15 if none is available.
    */
   public static int firstAvailable() {
      return nearestAvailable(0);
   }

   /**
    * Nulls the shared vectors so that the next constructor rebuilds them. byId and cachedIds are
    * kept. Until a tracker is constructed again, methods that read these vectors will dereference
    * null.
    */
   public static void resetAll() {
      ownedGroups = null;
      unlockedIds = null;
      lockedIds = null;
      allIds = null;
      availableIds = null;
      closedGroups = null;
   }

   /**
    * Reads the bit from both global trackers. Only bit 0 is tested after the shift, so the sign
    * extension of a byte does not matter: (byte)-128 >> 7 is -1, and -1 & 1 is 1.
    */
   public static boolean isBitSet(int id) {
      int index = id / 8;
      int shift = id % 8;
      int primary = AppResources.localTracker.bitmap[index] >> shift;
      int secondary = AppResources.remoteTracker.bitmap[index] >> shift;
      return (primary & 1) == 1 || (secondary & 1) == 1;
   }

   /**
    * Sets the bit in this tracker only. If the bit is new, the id is inserted into bitIndexes in
    * sorted position and its group's progress goes up by one; id / 16 must be a key in byId. The
    * availableIds update afterwards runs even when the bit was already set.
    */
   public final void unlockToken(int id) {
      boolean alreadySet = false;
      int index = id / 8;
      int mask = 1 << id % 8;
      if ((this.bitmap[index] & mask) != 0) {
         alreadySet = true;
      }

      if (!alreadySet) {
         this.bitmap[index] = (byte)(this.bitmap[index] | mask);
         if (!this.bitIndexes.contains(id)) {
            int position = 0;

            // Linear search for the insertion point: with [16, 18, 40] and id 33, position ends at
            // 2.
            while(position < this.bitIndexes.size() && (Integer)this.bitIndexes.elementAt(position) < id) {
               ++position;
            }

            this.bitIndexes.insertElementAt(id, position);
            ((Achievement)byId.get(id / 16)).progress++;
         }
      }

      // If the id was available, removing it can complete its group, so the groups are rechecked.
      // Otherwise the id is recorded in lockedIds when it belongs to allIds.
      if (!availableIds.remove(Integer.valueOf(id))) {
         if (allIds.contains(id) && !lockedIds.contains(id)) {
            lockedIds.add(id);
         }
      } else {
         updateGroups();
      }

   }

   /**
    * Decrypts and loads the bytes. Returns false if decryption or loading throws; a decryption
    * failure leaves the bitmap unchanged.
    */
   public final boolean load(byte[] bytes) {
      boolean loaded = false;

      try {
         this.loadBitmap(AesCipher.decryptBytes(bytes));
         loaded = true;
      } catch (Exception e) {
      }

      return loaded;
   }

   /**
    * Loading an empty array zeroes the bitmap and recomputes the shared state; the first group's
    * four bits are then preset on top.
    */
   public final void clear() {
      this.loadBitmap(new byte[0]);
      this.unlockFirstGroup();
   }

   /**
    * Returns the trimmed bitmap encrypted, or null if the cipher throws.
    */
   public final byte[] getData() {
      return encrypt(this.bitmap);
   }
}
