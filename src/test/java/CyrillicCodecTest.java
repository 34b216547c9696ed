/*
 * Checks CyrillicCodec's cp1251 tables in both directions, and its separate raw encoding.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CyrillicCodecTest {
    @Test
    public void cp1251LettersMapBothWaysAndLatinStays() {
        assertEquals('\u0410', CyrillicCodec.decodeCp1251(0xC0));
        assertEquals('\u044F', CyrillicCodec.decodeCp1251(0xFF));
        assertEquals('z', CyrillicCodec.decodeCp1251('z'));
        // Every byte value must survive a decode followed by an encode.
        for (int b = 0; b < 256; b++) {
            assertEquals(b, CyrillicCodec.encodeCp1251(CyrillicCodec.decodeCp1251(b)));
        }
        assertEquals(0xB8, CyrillicCodec.encodeCp1251('\u0451'));
        assertEquals('\u0401', CyrillicCodec.decodeCp1251(0xA8));
        // A char outside the table encodes to '?'.
        assertEquals('?', CyrillicCodec.encodeCp1251('\u049B'));
        // encodeRaw gives U+0410 a different byte from the 0xC0 that cp1251 uses.
        assertEquals(0xE1, CyrillicCodec.encodeRaw('\u0410'));
        assertEquals('q', CyrillicCodec.encodeRaw('q'));
    }
}
