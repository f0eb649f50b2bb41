package com.hk.quaralia.android.games.ludo.model;

import java.io.Serializable;

import com.hk.quaralia.android.games.ludo.util.AppResources;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Settings2 implements Serializable {
   /**
    * Static fields belong to the class, so Java serialization and toJson never store them.
    */
   public static boolean musicOn = false;
   public static boolean soundOn = false;
   public static boolean vibrateOn = false;
   public static int speedLevel = 0;
   public static boolean hintsOn = false;
   public static boolean tutorialDone = false;
   public int difficulty = 2;
   public String[] playerNames;
   /**
    * Row i starts filled with the value i.
    */
   public int[][] auth = {new int[4], {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}};
   public int startPlayer = 0;
   public String safeSquares = "1,3,5";
   public int[] finished = new int[]{1, 0, 0, 0};
   public int[] ranks;
   public int score = 0;
   public boolean autoPlay = AppResources.defaultAutoPlay;
   public boolean showHints = AppResources.defaultShowHints;

   public Settings2() {
      this.playerNames = new String[]{"", "", "", ""};
      this.ranks = new int[]{0, 1, 2, 3};
   }

   /**
    * Writes fields under the keys "0" to "9", which fromJson reads back, so change both together.
    * A JSONException is swallowed, leaving only the keys written before it.
    */
   public static JSONObject toJson(Settings2 settings) {
      JSONObject obj = new JSONObject();

      JSONArray array;
      int i;
      try {
         obj.put("0", settings.difficulty);
         obj.put("1", settings.startPlayer);
         obj.put("2", settings.autoPlay);
         obj.put("3", settings.showHints);
         obj.put("9", settings.score);
         array = new JSONArray();

         for(i = 0; i < settings.ranks.length; ++i) {
            array.put(settings.ranks[i]);
         }

         obj.put("4", array);
         obj.put("5", settings.safeSquares);
         array = new JSONArray();

         for(i = 0; i < settings.playerNames.length; ++i) {
            array.put(settings.playerNames[i]);
         }

         obj.put("6", array);
         array = new JSONArray();

         // The auth and finished loops are bounded by playerNames.length, so playerNames must not
         // be longer than auth or finished.
         for(i = 0; i < settings.playerNames.length; ++i) {
            JSONArray authPlayer = new JSONArray();

            for(int j = 0; j < settings.auth[i].length; ++j) {
               authPlayer.put(settings.auth[i][j]);
            }

            array.put(authPlayer);
         }

         obj.put("7", array);
         array = new JSONArray();
         i = 0;

         for(; i < settings.playerNames.length; ++i) {
            array.put(settings.finished[i]);
         }

         obj.put("8", array);
      } catch (JSONException ignored) { }

      return obj;
   }

   /**
    * A missing or mistyped key keeps the current value. Only indexes the existing arrays already
    * have are overwritten: extra JSON entries are ignored, and a short JSON array leaves the rest
    * unchanged.
    */
   public static void fromJson(JSONObject obj, Settings2 settings) {
      settings.difficulty = obj.optInt("0", settings.difficulty);
      settings.startPlayer = obj.optInt("1", settings.startPlayer);
      settings.autoPlay = obj.optBoolean("2", settings.autoPlay);
      settings.showHints = obj.optBoolean("3", settings.showHints);
      settings.score = obj.optInt("9", settings.score);
      JSONArray ranks = obj.optJSONArray("4");
      if (null != ranks) {
         for(int i = 0; i < settings.ranks.length; ++i) {
            settings.ranks[i] = ranks.optInt(i, settings.ranks[i]);
         }
      }

      settings.safeSquares = obj.optString("5", settings.safeSquares);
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
         for(i = 0; i < settings.auth.length; ++i) {
            authPlayer = auth.optJSONArray(i);
            if (null != authPlayer) {
               for(j = 0; j < settings.auth[i].length; ++j) {
                  settings.auth[i][j] = authPlayer.optInt(j, settings.auth[i][j]);
               }
            }
         }
      }

      // The auth variable is reused here for the finished array.
      auth = obj.optJSONArray("8");
      if (null != auth) {
         for(i = 0; i < settings.finished.length; ++i) {
            settings.finished[i] = auth.optInt(i, settings.finished[i]);
         }
      }

   }
}
