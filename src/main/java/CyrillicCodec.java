/**
 * Converts Cyrillic characters between Unicode and single-byte codes.
 */

public final class CyrillicCodec {
    /**
     * Bytes from 0xC0 upward map linearly onto U+0410 onward, e.g. 0xC0 to U+0410 and 0xFF to
     * U+044F.
     */
    public static char decodeCp1251(int c) {
        if (c < 0xc0) {
            return (char) c;
        }
        return (char) (c + 0x410 - 0xc0);
    }

    public static char decodeRaw(int c) {
        return (char) c;
    }
    
    public static char encodeCp1251(char c) {
        if (c < 0x410) {
            return c;
        }
        return (char) (c - 0x410 + 0xc0);
    }
    
    /**
     * Shifts U+0410 to 0xE1. decodeRaw does not undo this shift.
     */
    public static char encodeRaw(char c) {
        if (c < 0x410) {
            return c;
        }
        return (char) (c - 0x410 + 0xe1);
    }
}
