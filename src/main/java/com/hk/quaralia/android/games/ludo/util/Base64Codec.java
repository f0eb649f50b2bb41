package com.hk.quaralia.android.games.ludo.util;

/**
 * Output state shared by the encoder and decoder. Only the first count bytes of buffer are valid.
 */
abstract class Base64Codec {
    /**
     * The output buffer.
     */
    public byte[] buffer;

    /**
     * The number of valid bytes in the output.
     */
    public int count;
}
