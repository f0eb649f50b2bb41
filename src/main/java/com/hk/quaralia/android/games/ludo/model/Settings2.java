/*
 * Holds per-game settings that toJson and fromJson turn into a JSONObject with numeric-string
 * keys, and back again. The static flags are app-wide and are not written by either method.
 * fromJson only overwrites fields that are present in the JSON, so calling it on a fresh Settings2
 * leaves the constructor defaults for anything that is missing.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.io.Serializable;

import com.hk.quaralia.android.games.ludo.util.AppResources;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Settings2 implements Serializable {
   public static boolean soundOff = false;
   public static boolean musicOff = false;
   public static boolean fullScreen = false;
   public static int gplusDisplayCount = 0;
   public static boolean autoSignIn = false;
   public static boolean rated = false;
   public int ruleLevel = 2;
   public String[] playerNames;
   /**
    * Row i starts filled with the value i, one entry per token.
    */
   public int[][] tokens = {new int[4], {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}};
   public int selectedTile = 0;
   public String takeOffNumbers = "1,3,5";
   public int[] playerTypes = new int[]{1, 0, 0, 0};
   public int[] playerIndex;
   public int themeId = 0;
   public boolean autoPlay = AppResources.UNLOCKED;
   public boolean showHints = AppResources.showAds;

   public Settings2() {
      this.playerNames = new String[]{"", "", "", ""};
      this.playerIndex = new int[]{0, 1, 2, 3};
   }

   /**
    * Keys: "0" ruleLevel, "1" selectedTile, "2" autoPlay, "3" showHints, "4" playerIndex, "5"
    * takeOffNumbers, "6" playerNames, "7" tokens as nested arrays, "8" playerTypes, "9" themeId. A
    * JSONException is swallowed, so the returned object can be partly filled.
    */
   public static JSONObject toJson(Settings2 settings) {
      JSONObject obj = new JSONObject();

      JSONArray array;
      int i;
      try {
         obj.put("0", settings.ruleLevel);
         obj.put("1", settings.selectedTile);
         obj.put("2", settings.autoPlay);
         obj.put("3", settings.showHints);
         obj.put("9", settings.themeId);
         array = new JSONArray();

         for(i = 0; i < settings.playerIndex.length; ++i) {
            array.put(settings.playerIndex[i]);
         }

         obj.put("4", array);
         obj.put("5", settings.takeOffNumbers);
         array = new JSONArray();

         for(i = 0; i < settings.playerNames.length; ++i) {
            array.put(settings.playerNames[i]);
         }

         obj.put("6", array);
         array = new JSONArray();

         // The tokens and playerTypes loops are bounded by playerNames.length, so playerNames must not
         // be longer than tokens or playerTypes.
         for(i = 0; i < settings.playerNames.length; ++i) {
            JSONArray authPlayer = new JSONArray();

            // Each player's row is written as its own inner array, so "7" comes out as
            // [[0,0,0,0],[1,1,1,1],...] with the default tokens.
            for(int j = 0; j < settings.tokens[i].length; ++j) {
               authPlayer.put(settings.tokens[i][j]);
            }

            array.put(authPlayer);
         }

         obj.put("7", array);
         array = new JSONArray();
         i = 0;

         for(; i < settings.playerNames.length; ++i) {
            array.put(settings.playerTypes[i]);
         }

         obj.put("8", array);
      } catch (JSONException ignored) { }

      return obj;
   }

   /**
    * Each optX call falls back to the current value when a key or element is missing or of the
    * wrong type. Arrays are read only up to the lengths the fields already have, so extra JSON
    * elements are ignored. For example, {"4":[2,0]} turns the default playerIndex into [2,0,2,3].
    */
   public static void fromJson(JSONObject obj, Settings2 settings) {
      settings.ruleLevel = obj.optInt("0", settings.ruleLevel);
      settings.selectedTile = obj.optInt("1", settings.selectedTile);
      settings.autoPlay = obj.optBoolean("2", settings.autoPlay);
      settings.showHints = obj.optBoolean("3", settings.showHints);
      settings.themeId = obj.optInt("9", settings.themeId);
      JSONArray ranks = obj.optJSONArray("4");
      if (null != ranks) {
         for(int i = 0; i < settings.playerIndex.length; ++i) {
            settings.playerIndex[i] = ranks.optInt(i, settings.playerIndex[i]);
         }
      }

      settings.takeOffNumbers = obj.optString("5", settings.takeOffNumbers);
      JSONArray playerNames = obj.optJSONArray("6");
      if (null != playerNames) {
         for(int i = 0; i < settings.playerNames.length; ++i) {
            settings.playerNames[i] = playerNames.optString(i, settings.playerNames[i]);
         }
      }

      JSONArray auth;
      int i;
      JSONArray authPlayer;
      int j;
      auth = obj.optJSONArray("7");
      if (null != auth) {
         for(i = 0; i < settings.tokens.length; ++i) {
            // A row of "7" that is missing or not an array leaves that player's tokens unchanged.
            authPlayer = auth.optJSONArray(i);
            if (null != authPlayer) {
               for(j = 0; j < settings.tokens[i].length; ++j) {
                  settings.tokens[i][j] = authPlayer.optInt(j, settings.tokens[i][j]);
               }
            }
         }
      }

      // The auth variable is reused here for the playerTypes array.
      auth = obj.optJSONArray("8");
      if (null != auth) {
         for(i = 0; i < settings.playerTypes.length; ++i) {
            settings.playerTypes[i] = auth.optInt(i, settings.playerTypes[i]);
         }
      }

   }
}
