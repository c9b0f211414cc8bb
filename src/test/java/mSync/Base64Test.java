/*
 * Checks Base64 against known encodings for inputs of 6, 4, 5 and 4 bytes, and round-trips sample
 * paths through encode and decode.
 */
package mSync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Base64Test {
    @Test
    void encodesTheThreePaddingCases() {
        assertEquals("Zm9vYmFy", Base64.base64Encode("foobar".getBytes()));
        // foob is 4 bytes: one full group and one byte left over, so two '=' follow; fooba leaves
        // two bytes, so one '=' follows.
        assertEquals("Zm9vYg==", Base64.base64Encode("foob".getBytes()));
        assertEquals("Zm9vYmE=", Base64.base64Encode("fooba".getBytes()));
        // Each byte is masked to 0..255 before it is shifted, so 0xff >> 2 gives 63, the
        // alphabet's '/'.
        assertEquals("//79/A==", Base64.base64Encode(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) 0xfd, (byte) 0xfc}));
    }

    @Test
    void decodesWhatItEncoded() {
        for (String text : new String[] {"c/docs/photo.bin", "e/a.txt", "f"}) {
            assertEquals(text, Base64.base64Decode(Base64.base64Encode(text.getBytes())));
        }
    }
}
