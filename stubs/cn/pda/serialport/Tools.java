// Stand-in for the hex helpers of the reader maker's SDK (a device's jar, not served): only what the plugin calls.
package cn.pda.serialport;

public class Tools {
    /** Upper-case hex of the first len bytes. */
    public static String Bytes2HexString(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02X", bytes[i] & 0xFF));
        return sb.toString();
    }

    /** The bytes of a hex string, two digits each; a bad digit or an odd count throws. */
    public static byte[] HexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (digit(hex.charAt(2 * i)) << 4 | digit(hex.charAt(2 * i + 1)));
        }
        return bytes;
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) throw new IllegalArgumentException("not a hex digit: " + c);
        return d;
    }
}
