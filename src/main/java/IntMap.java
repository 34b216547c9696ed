/*
 * Maps int keys to objects in a Hashtable by boxing each key as an Integer, and holds a static
 * builder for a byte record. put with a null value removes the key, and getKeys lists every key
 * with 72 moved to the end. buildEntry reads a 16-byte nonce and a flag bit from a received array,
 * digests "nonce:password" with credentials from an ItemSource, and returns the digest, an
 * optional user id and the nonce as tagged fields.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class IntMap {
    private Hashtable table = new Hashtable();

    public final void put(int key, Object value) {
        // Hashtable refuses null values, so null is taken to mean removal.
        if (value == null) {
            table.remove(new Integer(key));
            return;
        }
        table.put(new Integer(key), value);
    }

    public final Object get(int key) {
        return table.get(new Integer(key));
    }

    // Key 72, if present, is always placed last.
    public final int[] getKeys() throws IOException {
        int[] keyArray = new int[table.size()];
        Enumeration keys = table.keys();
        int idx = 0;
        boolean defaultKeyExists = table.containsKey(new Integer(72));
        // Reads each of the size entries once. Skipping 72 leaves exactly one free slot at the end
        // when it is present. Keys {3, 72, 5} give [3, 5, 72] or [5, 3, 72], since the enumeration
        // order is not fixed.
        for (int i = 0; i < keyArray.length; i++) {
            int key = ((Integer) keys.nextElement()).intValue();
            if (key != 72) {
                keyArray[idx++] = key;
            }
        }
        if (defaultKeyExists) {
            keyArray[idx] = 72;
        }
        return keyArray;
    }

    public static byte[] buildEntry(byte[] data, ItemSource source) {
        String nonce = "";
        try {
            // ISO-8859-1 maps each byte to one char, so the 16 bytes at offsets 2 to 17 become 16
            // chars, and getBytes below turns them back into the same bytes.
            nonce = new String(data, 2, 16, "iso-8859-1");
        } catch (Exception ex) {
        }
        // Bit 0 of byte 20 decides whether the user id field is written.
        boolean userIdRequired = (data[20] & 0x01) == 0x01;
        if (data.length > 21) {
            if (data[21] == 0x02) {
                int headerLen = data[22] & 0xff;
                int encId = data[23];
                String encoding = null;
                // A charset id of -1 picks UTF-8 and 0 picks ASCII. Ids 1 to 9 name ISO-8859
                // parts, so 5 gives "iso-8859-5". Any other id falls back to ISO-8859-1.
                switch (encId) {
                    case -1:
                        encoding = "UTF-8";
                        break;
                    case 0:
                        encoding = "ascii";
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        encoding = "iso-8859-" + encId;
                        break;
                    default:
                        encoding = "iso-8859-1";
                        break;
                }
                try {
                    new String(data, 24, headerLen - 1, encoding);
                } catch (Exception ex) {
                }
            }
        }
        BytePair credentials = source.getPair();
        // Layout: [0x00,16,digest(16)] [0x01,len,userId] if flagged, then [0x02,16,nonce(16)].
        // With an 8-byte user id the result is 18+10+18 = 46 bytes, otherwise 36.
        byte[] result = new byte[18 + (userIdRequired ? (credentials.userId.length + 2) : 0) + 18];
        Digest digest = new Digest();
        // The digest input is the nonce text, a colon, then the password. Only the first 16 bytes
        // of the digest are copied below.
        String input = nonce + ":" + new String(credentials.password);
        digest.update(input.toCharArray(), input.length());
        digest.finish();
        int pos = 0;
        result[pos++] = 0x00;
        result[pos++] = 16;
        System.arraycopy(digest.getDigest(), 0, result, pos, 16);
        pos += 16;
        if (userIdRequired) {
            result[pos++] = 0x01;
            // The length is stored as one byte and read back with & 0xff, so userId can hold at
            // most 255 bytes.
            result[pos++] = (byte) credentials.userId.length;
            System.arraycopy(credentials.userId, 0, result, pos, result[pos - 1] & 0xff);
            pos += result[pos - 1] & 0xff;
        }
        result[pos++] = 0x02;
        result[pos++] = 16;
        try {
            System.arraycopy(nonce.getBytes("iso-8859-1"), 0, result, pos, 16);
        } catch (Exception ex) {
        }
        return result;
    }
}
