/**
 * Converts Cyrillic characters between Unicode and single-byte codes.
 */

public final class CyrillicCodec {
    /**
     * The chars of CP-1251's bytes 0x80 to 0xBF, such as 0xA8 for U+0401 and 0xB8 for U+0451; the
     * unassigned 0x98 keeps U+0098.
     */
    private static final String CP1251_UPPER =
            "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
            + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
            + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    /**
     * Bytes from 0xC0 upward map linearly onto U+0410 onward, e.g. 0xC0 to U+0410 and 0xFF to
     * U+044F; bytes 0x80 to 0xBF come from CP1251_UPPER.
     */
    public static char decodeCp1251(int c) {
        if (c < 0x80) {
            return (char) c;
        }
        if (c < 0xc0) {
            return CP1251_UPPER.charAt(c - 0x80);
        }
        return (char) (c + 0x410 - 0xc0);
    }

    public static char decodeRaw(int c) {
        return (char) c;
    }
    
    /**
     * A char that CP-1251 lacks becomes '?'.
     */
    public static char encodeCp1251(char c) {
        if (c < 0x80) {
            return c;
        }
        if (c >= 0x410 && c <= 0x44f) {
            return (char) (c - 0x410 + 0xc0);
        }
        int index = CP1251_UPPER.indexOf(c);
        return index < 0 ? '?' : (char) (0x80 + index);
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
