/*
 * Turns bytes into uppercase hexadecimal text, two characters per byte with the high nibble first,
 * using a 16-entry alphabet filled in the static block.
 */
package com.config.wifi.cfg.libs;

public class Hex {
    private static final byte[] lookUpHexAlphabet = new byte[16];

    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? null : new String(encode(bytes));
    }

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int l = data.length;
            byte[] out = new byte[l << 1];
            int i = 0;

            for(int outIndex = 0; i < l; ++i) {
                // Masking the sign-extended byte with 240 keeps the index in 0..15, so -1 encodes
                // as "FF".
                out[outIndex++] = lookUpHexAlphabet[(240 & data[i]) >> 4];
                out[outIndex++] = lookUpHexAlphabet[15 & data[i]];
            }

            return out;
        }
    }

    static {
        int i;
        for(i = 0; i < 10; ++i) {
            lookUpHexAlphabet[i] = (byte)(48 + i);
        }

        for(i = 10; i <= 15; ++i) {
            lookUpHexAlphabet[i] = (byte)(i + 65 - 10);
        }

    }
}
