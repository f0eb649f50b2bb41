/*
 * Writes a 4-byte length, the raw bytes, and then each int value into one ByteBuffer, in
 * ByteBuffer's default big-endian order.
 */
package com.hk.quaralia.android.games.ludo.model;

import java.nio.ByteBuffer;

public final class Packer {
   private ByteBuffer buffer;

   public Packer(byte[] bytes, int[] values) {
      // Capacity is 8 bytes more than the data and values need. The length prefix uses 4 of them,
      // so the last 4 bytes of toBytes stay zero.
      this.buffer = ByteBuffer.allocate(bytes.length + values.length * 4 + 8);
      this.buffer.putInt(bytes.length);
      this.buffer.put(bytes);

      for(int i = 0; i < values.length; ++i) {
         this.buffer.putInt(values[i]);
      }

   }

   public final byte[] toBytes() {
      return this.buffer.array();
   }
}
