/*
 * Holds one achievement group: its id, the number of tokens it needs, a title and description
 * decrypted with AesCipher, display strings built from the title, an optional service id and a
 * progress counter that AchievementTracker resets and increments.
 */
package com.hk.quaralia.android.games.ludo.model;

import com.hk.quaralia.android.games.ludo.util.AesCipher;

public final class Achievement {
   public int trophyId;
   public String serviceId;
   public int requiredCount;
   public String title;
   public String description;
   public String label;
   public String message;
   public int progress = 0;

   public Achievement(int trophyId, int requiredCount, String encryptedTitle, String encryptedDescription) {
      this(trophyId, requiredCount, encryptedTitle, encryptedDescription, null);
   }

   public Achievement(int trophyId, int requiredCount, String encryptedTitle, String encryptedDescription, String serviceId) {
      this.trophyId = trophyId;
      this.requiredCount = requiredCount;

      // If decryption throws, the exception is swallowed and title and description stay null, so
      // label and message then contain the text "null".
      try {
         this.title = AesCipher.decrypt(encryptedTitle);
         this.description = AesCipher.decrypt(encryptedDescription);
      } catch (Exception e) {
      }

      this.label = "All \"" + this.title + "\"";
      this.message = "Unlocked all \"" + this.title + "\" tokens.";
      this.serviceId = serviceId;
   }
}
