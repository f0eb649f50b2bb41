/*
 * Parses the layout Packer writes: a 4-byte length, that many data bytes, and then up to
 * maxScores.length ints. Ints that are absent stay zero, and any beyond that count are ignored.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.nio.ByteBuffer;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class Unpacker {
   private byte[] data;
   private int[] values = new int[AppResources.maxScores.length];

   public Unpacker(byte[] bytes) {
      ByteBuffer buffer;
      int i;
      // A negative length prefix makes the array allocation throw, and a length longer than the
      // remaining bytes makes get throw.
      for(buffer = ByteBuffer.wrap(bytes), this.data = new byte[buffer.getInt()], buffer.get(this.data), i = 0; i < this.values.length; ++i) {
         if (buffer.hasRemaining()) {
            this.values[i] = buffer.getInt();
         }
      }

   }

   public final byte[] readData() {
      return this.data;
   }

   /**
    * Returns the internal array itself, so changes made by the caller show up in this Unpacker.
    */
   public final int[] readScores() {
      return this.values;
   }
}
