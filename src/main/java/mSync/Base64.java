package mSync;

/**
 * Base64 (standard alphabet, '=' padding) for the file contents and paths sent to the server.
 */
public class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes bytes to Base64 text
     * @param data bytes to encode
     * @return encoded text, padded with '=' to a multiple of 4 characters
     */
    public static String base64Encode(byte[] data) {
        StringBuffer OUT = new StringBuffer(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = (i + 1 < data.length) ? data[i + 1] & 0xff : 0;
            int b2 = (i + 2 < data.length) ? data[i + 2] & 0xff : 0;
            OUT.append(ALPHABET.charAt(b0 >> 2));
            OUT.append(ALPHABET.charAt(((b0 & 0x03) << 4) | (b1 >> 4)));
            OUT.append((i + 1 < data.length) ? ALPHABET.charAt(((b1 & 0x0f) << 2) | (b2 >> 6)) : '=');
            OUT.append((i + 2 < data.length) ? ALPHABET.charAt(b2 & 0x3f) : '=');
        }
        return OUT.toString();
    }

    /**
     * Decodes Base64 text
     * @param data encoded text; characters outside the alphabet are passed over
     * @return the decoded bytes as a String
     */
    public static String base64Decode(String data) {
        return new String(base64DecodeToBytes(data));
    }

    /**
     * Decodes Base64 text
     * @param data encoded text; characters outside the alphabet are passed over
     * @return the decoded bytes
     */
    public static byte[] base64DecodeToBytes(String data) {
        byte[] OUT = new byte[(data.length() / 4) * 3 + 3];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            int value = ALPHABET.indexOf(data.charAt(i));
            if (value < 0) { continue; }
            bits = (bits << 6) | value;
            count++;
            if (count == 4) {
                OUT[length++] = (byte) (bits >> 16);
                OUT[length++] = (byte) (bits >> 8);
                OUT[length++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        if (count == 3) {
            OUT[length++] = (byte) (bits >> 10);
            OUT[length++] = (byte) (bits >> 2);
        } else if (count == 2) {
            OUT[length++] = (byte) (bits >> 4);
        }
        byte[] RETURNED = new byte[length];
        System.arraycopy(OUT, 0, RETURNED, 0, length);
        return RETURNED;
    }
}
