/*
 * Packs three input bytes into a 24-bit value and emits four 6-bit alphabet characters; a short
 * last group gives two or three characters plus optional '=' padding. Set the flags before
 * process; count then holds the characters written. Output is not bounds-checked, so buffer needs
 * 4 bytes per 3 input bytes plus any line breaks.
 */
package com.hk.quaralia.android.games.ludo.util;

/**
 * Writes the base-64 text of the input into buffer, which the caller sizes.
 */
final class Base64Encoder extends Base64Codec {
    private static final byte[] ALPHABET = {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
        'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
        '0','1','2','3','4','5','6','7','8','9','+','/'};

    /**
     * Without padding the last group may be 2 or 3 characters long.
     */
    public boolean doPadding = true;
    public boolean doNewline = false;
    public boolean doCrlf = false;

    /**
     * A line break follows every 57 input bytes and the last, shorter line.
     */
    public boolean process(final byte[] input, final int len) {
        int op = 0;
        int groups = 0;
        for (int i = 0; i < len; i += 3) {
            final int left = len - i;
            // Missing bytes stay zero; e.g. one byte 0x4D gives v = 0x4D0000, indexes 19 and 16,
            // so "TQ" and then two '='.
            int v = (input[i] & 0xff) << 16;
            if (left > 1)
                v |= (input[i + 1] & 0xff) << 8;
            if (left > 2)
                v |= input[i + 2] & 0xff;
            buffer[op++] = ALPHABET[(v >> 18) & 63];
            buffer[op++] = ALPHABET[(v >> 12) & 63];
            if (left > 1)
                buffer[op++] = ALPHABET[(v >> 6) & 63];
            else if (doPadding)
                buffer[op++] = '=';
            if (left > 2)
                buffer[op++] = ALPHABET[v & 63];
            else if (doPadding)
                buffer[op++] = '=';
            // 19 groups of 3 bytes make the 57-byte, 76-character lines; left <= 3 marks the final
            // group, e.g. len 60 breaks after groups 19 and 20, while len 0 writes nothing.
            if (doNewline && (++groups == 19 || left <= 3)) {
                if (doCrlf)
                    buffer[op++] = '\r';
                buffer[op++] = '\n';
                groups = 0;
            }
        }
        count = op;
        return true;
    }
}
