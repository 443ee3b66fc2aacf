package com.evsanor.pressreader.android.core.hotzone.bloomfilter;

/**
 * Hex text to bytes, as the server sends binary data in XML.
 */
public final class BinAscii {

    private BinAscii() {
    }

    /**
     * Turns pairs of hex digits (either case) into bytes: "0aFF" gives {0x0a, (byte) 0xff}.
     * Whitespace around the text is ignored.
     *
     * @throws IllegalArgumentException for an odd number of digits or a non-hex character
     */
    public static byte[] unhexlify(String hex) {
        String s = hex.trim();
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd-length hex string");
        }
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Non-hex digit at " + (2 * i));
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
