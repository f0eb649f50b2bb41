/*
 * Turns each base-64 character into a 6-bit value and shifts it into an accumulator, writing a
 * byte whenever 8 bits are ready. On success count holds the number of bytes written. buffer comes
 * from the caller and is written without bounds checks, so it needs about 3 bytes per 4
 * characters.
 */
package com.hk.quaralia.android.games.ludo.util;

/**
 * Reads base-64 text into buffer. Line breaks and spaces are skipped; any other character outside
 * the alphabet, or data after the padding, fails.
 */
final class Base64Decoder extends Base64Codec {
    public Base64Decoder(final byte[] output) {
        this.buffer = output;
    }

    public boolean process(final byte[] input, final int len) {
        int value = 0;
        int bits = 0;
        int op = 0;
        boolean padded = false;
        for (int i = 0; i < len; i++) {
            final int c = input[i];
            final int d;
            if (c >= 'A' && c <= 'Z')
                d = c - 'A';
            else if (c >= 'a' && c <= 'z')
                d = c - 'a' + 26;
            else if (c >= '0' && c <= '9')
                d = c - '0' + 52;
            else if (c == '+')
                d = 62;
            else if (c == '/')
                d = 63;
            else if (c == '=') {
                // Padding only sets a flag, so later '=' or whitespace still pass but any later
                // alphabet character fails below.
                padded = true;
                continue;
            } else if (c == '\n' || c == '\r' || c == ' ' || c == '\t')
                continue;
            else
                return false;
            if (padded)
                return false;
            // At most 12 bits are live at once (6 left over plus 6 new), and the byte cast drops
            // older bits; e.g. 'T' (19) then 'W' (22) give 1238, so 1238 >> 4 = 77 is written and
            // 4 bits stay pending.
            value = ((value << 6) | d) & 0xffff;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                buffer[op++] = (byte) (value >> bits);
            }
        }
        // A single character left over holds fewer than 8 bits.
        if (bits == 6)
            return false;
        // count changes only on success; on false, buffer may already hold part-written bytes.
        // Leftover 2 or 4 bits are dropped.
        count = op;
        return true;
    }
}
