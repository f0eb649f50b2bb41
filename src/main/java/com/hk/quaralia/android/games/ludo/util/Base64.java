/*
 * Converts between byte arrays and Base64 text by sizing an output buffer and handing the work to
 * Base64Decoder or Base64Encoder, which fill buffer and count. Decoding trims the buffer to the
 * bytes actually produced, while encoding computes the exact output length up front.
 */
package com.hk.quaralia.android.games.ludo.util;

import java.io.UnsupportedEncodingException;

public class Base64 {

    private Base64() {}

    public static byte[] decode(final String str) throws UnsupportedEncodingException {
            byte[] bytes;
            bytes = str.getBytes("UTF-8");

            int len = bytes.length;
            // Every 4 input characters yield at most 3 bytes, so len*3/4 is an upper bound.
            // Padding or skipped characters leave count smaller, which the copy below handles.
            Base64Decoder decoder = new Base64Decoder(new byte[len*3/4]);
            if (!decoder.process(bytes, len)) {
                throw new IllegalArgumentException("bad base-64");
            }
            if (decoder.count == decoder.buffer.length) {
                return decoder.buffer;
            } else {
                byte[] temp = new byte[decoder.count];
                System.arraycopy(decoder.buffer, 0, temp, 0, decoder.count);
                return temp;
            }
    }

    public static String encode(final byte[] input) {
        try {
            int len = input.length;
            Base64Encoder encoder = new Base64Encoder();
            // Each full group of 3 bytes gives 4 characters. For example, 5 bytes give 4
            // characters, then the leftover 2 bytes add 4 with padding (8 in total) or 3 without
            // (7 in total).
            len /= 3;
            len *= 4;
            if (encoder.doPadding) {
                if ((input.length % 3) > 0) {
                    len += 4;
                }
            } else {
                switch (input.length % 3) {
                case 0:
                     break;
                case 1:
                     len += 2;
                     break;
                case 2:
                     len += 3;
                     break;
                }
            }
            // one line break per 57 input bytes
            if (encoder.doNewline && input.length > 0) {
                // For example, 58 input bytes need ((58-1)/57)+1 = 2 breaks, each 2 bytes long
                // with CRLF.
                len += (encoder.doCrlf ? 2 : 1) * (((input.length - 1) / 57) + 1);
            }
            encoder.buffer = new byte[len];
            encoder.process(input, input.length);
            assert encoder.count == len;
            byte[] temp = encoder.buffer;
            return new String(temp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this exception cannot occur.
            throw new AssertionError(e);
        }
    }
}
