/*
 * Sends and receives length-prefixed frames over a stream connection, with header maps turned into
 * bytes by encode and parsed back by decode. exchange sends the opening frame with opcode 128 and
 * reads the reply through receive. From the reply it takes the peer's buffer size, checks or
 * answers the authentication headers and keeps the session id. From then on, sendFrame puts that
 * session id in front of every later frame. disconnect sends opcode 129, and createRequest hands
 * this connection to an ObexConnection.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.StreamConnection;

public final class PacketConnection implements ExtendedConnection {
    private StreamConnection connection;
    private OutputStream output;
    private InputStream input;
    /**
     * -1 means no session id yet, and sendFrame then adds no session part.
     */
    private long sessionId = -1L;
    /**
     * The starting value is replaced by the size the peer gives in its reply to exchange.
     */
    public int bufferSize = 8192;
    private ItemSource credentials = null;
    /**
     * Kept across calls, so a later authenticate with no nonce part reuses it.
     */
    private byte[] nonce = null;

    public PacketConnection(StreamConnection streamConnection) throws IOException {
        this.connection = streamConnection;
        this.output = streamConnection.openOutputStream();
        this.input = streamConnection.openInputStream();
    }

    public final void close() throws IOException {
        this.input.close();
        this.output.close();
        this.connection.close();
    }

    public final IntMap newPacket() {
        return new IntMap();
    }

    public final IntMap exchange(IntMap intMap) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The body after the 3-byte frame header holds four fixed bytes (16, 0, 32, 0) followed by
        // the encoded headers.
        byteArrayOutputStream.write(16);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(new byte[]{32, 0});
        byteArrayOutputStream.write(encode(intMap));
        this.sendFrame(128, byteArrayOutputStream.toByteArray());
        byte[] bytes = this.receive();
        // In the reply, byte 0 is the status, bytes 1–2 are the length and bytes 5–6 are the
        // peer's buffer size, so a reply shorter than 7 bytes is rejected.
        if (bytes.length < 7) {
            throw new IOException("Connection not accepted " + Integer.toHexString(bytes[0] & 255));
        }
        // Example: bytes[5] = 0x10 and bytes[6] = 0x00 give 4096.
        this.bufferSize = (255 & bytes[5]) << 8 | 255 & bytes[6];
        // Reply headers start after the 7-byte fixed part; header 78 is checked only when
        // credentials are set.
        IntMap decode = decode(bytes, 7);
        byte[] array;
        if ((array = (byte[]) decode.get(78)) != null && this.credentials != null) {
            // authenticate throws when the digest does not match, which ends exchange.
            this.authenticate(array);
        }
        // A header 77 is answered only when credentials are set. buildEntry turns it into a header
        // 78, which is put into the caller's intMap, and the whole request is sent again.
        if ((array = (byte[]) decode.get(77)) != null) {
            if (this.credentials != null) {
                byte[] response = IntMap.buildEntry(array, this.credentials);
                ByteArrayOutputStream retryStream = new ByteArrayOutputStream();
                retryStream.write(16);
                retryStream.write(0);
                retryStream.write(new byte[]{32, 0});
                intMap.put(78, response);
                retryStream.write(encode(intMap));
                this.sendFrame(128, retryStream.toByteArray());
                // The reply to the retry replaces bytes. Its buffer size and headers are taken
                // only when it is longer than 7 bytes, but its status is still checked below.
                if ((bytes = this.receive()).length > 7) {
                    this.bufferSize = ((255 & bytes[5]) << 8 | 255 & bytes[6]);
                    decode = decode(bytes, 7);
                }
            }
        }
        // -96 is 0xA0 read as a signed byte; any other status ends the exchange with an error.
        if (bytes[0] != -96) {
            throw new IOException("Connection not accepted " + Integer.toHexString(bytes[0] & 255));
        }
        if (decode.get(203) != null) {
            // Once this is set, sendFrame puts this id in front of every later frame.
            this.sessionId = (Long) decode.get(203);
        }
        return decode;
    }

    public final void authenticate(byte[] array) throws IOException {
        // Bytes 2–17 hold the expected 16-byte digest. At byte 18 there may be a part tagged 1,
        // with a length byte at 19 and that many bytes after it. Next there may be a part tagged
        // 2, whose bytes 2–17 are the nonce.
        if (array.length < 18) {
            throw new IOException("Authentication failure");
        }
        int offset = 18;
        byte[] expectedDigest = new byte[16];
        System.arraycopy(array, 2, expectedDigest, 0, 16);
        if (array.length > 19 && array[18] == 1) {
            int userIdLength = 255 & array[19];
            if (20 + userIdLength > array.length) {
                throw new IOException("Authentication failure");
            }
            byte[] userId = new byte[userIdLength];
            System.arraycopy(array, 20, userId, 0, userId.length);
            // Example: an id part of 4 bytes moves the nonce tag from 18 to 18 + 2 + 4 = 24.
            offset = 18 + (2 + userId.length);
        }
        byte[] password = this.credentials.getPassword();
        if (array.length > offset && array[offset] == 2) {
            // The nonce part needs 18 bytes from its tag; with the tag at 18, the array must hold
            // at least 36 bytes.
            if (offset + 18 > array.length) {
                throw new IOException("Authentication failure");
            }
            this.nonce = new byte[16];
            System.arraycopy(array, offset + 2, this.nonce, 0, 16);
        }
        // With no nonce part here, a nonce from an earlier call is used; if there has never been
        // one, authentication fails.
        if (this.nonce == null) {
            throw new IOException("Authentication failure");
        }
        try {
            // The digest input is the 16 nonce bytes, then ':', then the password bytes, each byte
            // mapped to one char through ISO-8859-1.
            String s = new String(this.nonce, 0, 16, "iso-8859-1") + ":" + new String(password, 0, password.length, "iso-8859-1");
            Digest digest = new Digest();
            digest.update(s.toCharArray(), s.length());
            digest.finish();
            byte[] computed = digest.getDigest();
            String expected = new String(expectedDigest, "iso-8859-1");
            // The digests are compared as ISO-8859-1 strings with one char per byte, so equal
            // strings mean equal bytes.
            if (!new String(computed, "iso-8859-1").equals(expected)) {
                throw new IOException("Authentication failure");
            }
        } catch (UnsupportedEncodingException ex) {
            // If the charset is missing, the error is only logged and the method returns without
            // comparing.
            ex.printStackTrace();
        }
    }

    public final IntMap disconnect(IntMap intMap) throws IOException {
        // Opcode 129 carries only the encoded headers, and the reply's headers start at byte 3.
        this.sendFrame(129, encode(intMap));
        byte[] bytes = this.receive();
        if (bytes[0] != -96) {
            throw new IOException("Disconnection error");
        }
        return decode(bytes, 3);
    }

    public final ObexConnection createRequest(IntMap intMap) throws IOException {
        return new ObexConnection(this, intMap, 2);
    }

    public final void sendFrame(final int opcode, final byte[] array) throws IOException {
        // Frame layout: opcode, a 16-bit big-endian total length, 5 bytes of session id when one
        // is set, then the payload. Example: a 10-byte payload with a session gives a length of
        // 18.
        int length = 3 + array.length;
        if (this.sessionId != -1L) {
            length += 5;
        }
        final byte[] frame = new byte[length];
        frame[0] = (byte) opcode;
        frame[1] = (byte) (255 & length >> 8);
        frame[2] = (byte) (length & 255);
        if (this.sessionId != -1L) {
            // -53 is 203 as an unsigned byte, the id that decode reads as a 4-byte value; the
            // session id follows big-endian.
            frame[3] = -53;
            frame[4] = (byte) (255L & this.sessionId >> 24);
            frame[5] = (byte) (255L & this.sessionId >> 16);
            frame[6] = (byte) (255L & this.sessionId >> 8);
            frame[7] = (byte) (255L & this.sessionId >> 0);
        }
        System.arraycopy(array, 0, frame, length - array.length, array.length);
        // For opcode 133, the first two payload bytes go right after the 3-byte header. The
        // session part (5 bytes, or none) is shifted 2 bytes right over them, and they are written
        // at 3 and 4. With no session the shift copies 0 bytes and the frame keeps its order.
        if (opcode == 133) {
            byte b = array[0];
            byte b2 = array[1];
            System.arraycopy(frame, 3, frame, 5, frame.length - array.length - 3);
            frame[3] = b;
            frame[4] = b2;
        }
        this.output.write(frame);
        this.output.flush();
    }

    public final byte[] receive() throws IOException {
        byte[] array = new byte[3];
        int read = 0;
        // A peer that closes the connection mid-frame ends the read with an error.
        while (read < 3) {
            // read can return fewer bytes than asked for, so the loop repeats until all 3 header
            // bytes are in.
            int count = this.input.read(array, read, 3 - read);
            if (count < 0) {
                throw new IOException("Connection closed");
            }
            read += count;
        }
        // The length covers the header itself, so values under 3 are rejected. Example: a header
        // of A0 00 07 gives 7, so 4 more bytes are read.
        final int length = 65535 & (array[1] & 255) << 8 | array[2] & 255;
        if (length < 3) {
            throw new IOException("Invalid packet length");
        }
        byte[] frame = new byte[length];
        System.arraycopy(array, 0, frame, 0, 3);
        while (read < length) {
            int count = this.input.read(frame, read, length - read);
            if (count < 0) {
                throw new IOException("Connection closed");
            }
            read += count;
        }
        return frame;
    }

    private static void writeInt32(OutputStream os, long value) {
        byte[] array = new byte[4];
        array[0] = (byte) (0xFF & (value >> 24));
        array[1] = (byte) (0xFF & (value >> 16));
        array[2] = (byte) (0xFF & (value >> 8));
        array[3] = (byte) (0xFF & (value >> 0));
        try {
            os.write(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads 4 bytes big-endian into a long, so the result is never negative and at most
     * 4294967295.
     */
    private static long readInt32(final byte[] array, int offset) {
        long value = 0L;
        for (int i = 0; i < 4; ++i) {
            value <<= 8;
            value |= (long) (255 & array[offset++]);
        }
        return value;
    }

    public static byte[] encode(final IntMap intMap) {
        if (intMap == null) {
            return new byte[0];
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // If getKeys fails, no keys are written and the result is empty.
        int[] keys = new int[0];
        try {
            keys = intMap.getKeys();
        } catch (IOException ex) {
        }
        // a header 72 or 73 is held back and written after all others
        int deferred = -1;
        // When a held-back key was seen, one extra pass at i == keys.length writes it. Setting i
        // to deferred makes the check after the switch return right after that header. If both 72
        // and 73 are present, only the later one in key order is kept.
        for (int i = 0; i < keys.length + ((deferred != -1) ? 1 : 0); ++i) {
            Object o;
            if (i == keys.length) {
                o = intMap.get(keys[deferred]);
                i = deferred;
            } else {
                if (keys[i] == 72 || keys[i] == 73) {
                    deferred = i;
                    continue;
                }
                o = intMap.get(keys[i]);
            }
            try {
                byteArrayOutputStream.write(keys[i]);
                switch (keys[i]) {
                    // Ids 192 and 195 are written as the id byte and 4 value bytes, with no length
                    // field.
                    case 192:
                    case 195:
                        writeInt32(byteArrayOutputStream, ((Long) o).longValue());
                        break;
                    case 66:
                        final String text = (String) o;
                        // For id 66 the 16-bit length covers the id, the length bytes, the text
                        // and a terminating zero; for example, "ab" gives 6.
                        writeInt16(byteArrayOutputStream, 3 + (text.length() + 1));
                        byteArrayOutputStream.write(text.getBytes("iso-8859-1"));
                        byteArrayOutputStream.write(new byte[]{0});
                        break;
                    case 1:
                    case 5:
                        // For ids 1 and 5, each UTF-8 byte is placed after a zero byte and two
                        // zero bytes close the value. For example, "ab" gives 00 61 00 62 00 00
                        // with a length of 9.
                        final byte[] utf8 = ((String) o).getBytes("UTF-8");
                        final byte[] encoded = new byte[utf8.length * 2 + 2];
                        for (int j = 0; j < encoded.length; ++j) {
                            encoded[j] = 0;
                        }
                        for (int k = 0; k < utf8.length; ++k) {
                            encoded[k * 2 + 1] = utf8[k];
                        }
                        writeInt16(byteArrayOutputStream, 3 + encoded.length);
                        byteArrayOutputStream.write(encoded);
                        break;
                    default:
                        // Any other id must hold a byte[], and its length field is 3 plus the data
                        // length.
                        final byte[] data = (byte[]) o;
                        writeInt16(byteArrayOutputStream, 3 + data.length);
                        byteArrayOutputStream.write(data);
                        break;
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
            if (i == deferred) {
                return byteArrayOutputStream.toByteArray();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static IntMap decode(byte[] array, int offset) {
        final IntMap intMap = new IntMap();
        int i = offset;
        // A header needs 3 bytes to begin. One that does not fit ends parsing, and the entries
        // read so far are returned.
        while (i + 3 <= array.length) {
            final int headerId = 255 & array[i];
            int length = 65535 & (255 & array[i + 1]) << 8 | array[i + 2] & 255;
            // Ids 192, 195 and 203 always take 5 bytes, whatever bytes 1–2 hold, and the switch
            // sets length to 5 so i moves on by that amount.
            if (headerId == 192 || headerId == 195 || headerId == 203) {
                if (i + 5 > array.length) {
                    break;
                }
            } else if (length < 3 || i + length > array.length) {
                break;
            }
            switch (headerId) {
                case 192:
                case 195:
                case 203:
                    intMap.put(headerId, new Long(readInt32(array, i + 1)));
                    length = 5;
                    break;
                case 66:
                    try {
                        String s;
                        // A trailing zero byte is dropped from the text.
                        if (array[i + length - 1] != 0) {
                            s = new String(array, i + 3, length - 3, "iso-8859-1");
                        } else {
                            s = new String(array, i + 3, length - 1 - 3, "iso-8859-1");
                        }
                        intMap.put(headerId, s);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 1:
                case 5:
                    try {
                        // Reverses encode by taking every second byte from i + 4 and leaving out
                        // the two closing zeros; a length of 9 gives 2 bytes.
                        byte[] value = new byte[(length - 2 - 3) / 2];
                        for (int j = 0; j < value.length; ++j) {
                            value[j] = array[i + 3 + 1 + 2 * j];
                        }
                        intMap.put(headerId, new String(value, "UTF-8"));
                        break;
                    } catch (Exception ex2) {
                        System.err.println(length + " " + i + " " + array.length);
                        ex2.printStackTrace();
                        break;
                    }
                default:
                    // A header with no data after its 3-byte prefix is skipped without an entry.
                    if (length <= 3) {
                        break;
                    }
                    try {
                        byte[] value = new byte[length - 3];
                        System.arraycopy(array, i + 3, value, 0, length - 3);
                        intMap.put(headerId, value);
                    } catch (Exception ex3) {
                        System.err.println("Error in parsing " + Integer.toHexString(headerId));
                        for (int k = i; k < array.length; ++k) {
                            System.err.print(Integer.toHexString(255 & array[k]) + " ");
                        }
                        System.err.println();
                        break;
                    }
            }
            i += length;
        }
        return intMap;
    }

    private static void writeInt16(final ByteArrayOutputStream byteArrayOutputStream, final int value) {
        final byte[] byteArray = new byte[2];
        byteArray[0] = (byte) (value >> 8 & 255);
        byteArray[1] = (byte) (value & 255);
        try {
            byteArrayOutputStream.write(byteArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int getBufferSize() {
        return this.bufferSize;
    }

    public final ItemSource getCredentials() {
        return this.credentials;
    }
}
