/*
 * Runs the program's OBEX client code, PacketConnection and ObexConnection, against Peer, a
 * connection that reads scripted reply bytes and records everything sent to it. Each test builds
 * the peer's replies from CONTINUE, SUCCESS, connectReply and raw frames, and runs a connect and
 * sometimes a PUT or GET. It then splits the recorded bytes with frames() to check each frame that
 * was sent. The tests cover header encoding, header order, connect and disconnect, splitting a
 * PUT's body to the peer's packet size, refused requests and a peer that stops partway through a
 * frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The program's OBEX code against a peer whose replies are given in advance. */
public class ObexTest {
    static final class Peer implements StreamConnection {
        /**
         * Everything the code under test writes; it is kept after close, which does nothing.
         */
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        /**
         * Once these scripted bytes run out, reads see end of stream, as if the peer had closed.
         */
        final InputStream replies;

        Peer(byte[] replies) {
            this.replies = new ByteArrayInputStream(replies);
        }

        public InputStream openInputStream() {
            return replies;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(replies);
        }

        public OutputStream openOutputStream() {
            return sent;
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(sent);
        }

        public void close() {
        }

        /** The frames this side sent, each whole. */
        java.util.List<byte[]> frames() {
            java.util.List<byte[]> frames = new java.util.ArrayList<byte[]>();
            byte[] all = sent.toByteArray();
            for (int i = 0; i < all.length; ) {
                // Bytes 1 and 2 of each frame hold its whole length, big-endian and prefix
                // included, so CONTINUE's 0x90, 0, 3 is one 3-byte frame.
                int length = (all[i + 1] & 0xff) << 8 | all[i + 2] & 0xff;
                frames.add(Arrays.copyOfRange(all, i, i + length));
                i += length;
            }
            return frames;
        }
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low eight bits are kept, so values such as 0xA0 can be written as ints.
            data[i] = (byte) values[i];
        }
        return data;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static final byte[] CONTINUE = bytes(0x90, 0, 3), SUCCESS = bytes(0xA0, 0, 3);

    static byte[] connectReply(int maxPacket, byte[] headers) {
        // Connect reply: code, total length, version 0x10, flags 0, then the peer's packet size
        // big-endian, so 0x400 gives 0x04, 0x00. The length goes in a single byte, so the headers
        // must keep the total under 256.
        return join(bytes(0xA0, 0, 7 + headers.length, 0x10, 0, maxPacket >> 8, maxPacket & 0xff), headers);
    }

    @Test
    public void eachHeaderKindSurvivesEncodeAndDecode() throws Exception {
        IntMap headers = new IntMap();
        headers.put(72, bytes(1, 2, 3));
        headers.put(1, "ab");
        headers.put(66, "text/plain");
        headers.put(195, new Long(70000));
        headers.put(192, new Long(3));
        byte[] encoded = PacketConnection.encode(headers);
        // The body header (72) comes last in the encoding; its length 6 counts its 3-byte prefix
        // and its 3 data bytes.
        assertTrue(Arrays.toString(encoded), Arrays.equals(Arrays.copyOfRange(encoded, encoded.length - 6, encoded.length), bytes(72, 0, 6, 1, 2, 3)));
        IntMap decoded = PacketConnection.decode(encoded, 0);
        assertEquals("ab", decoded.get(1));
        assertEquals("text/plain", decoded.get(66));
        assertEquals(new Long(70000), decoded.get(195));
        assertEquals(new Long(3), decoded.get(192));
        assertArrayEquals(bytes(1, 2, 3), (byte[]) decoded.get(72));
        IntMap name = new IntMap();
        name.put(1, "ab");
        // A name is sent as UTF-16 big-endian ending in a two-byte null: 3 + 4 + 2 = 9 bytes for
        // "ab".
        assertArrayEquals(bytes(1, 0, 9, 0, 'a', 0, 'b', 0, 0), PacketConnection.encode(name));
    }

    @Test
    public void keyOrderPutsTheBodyLast() throws Exception {
        IntMap map = new IntMap();
        for (int key : new int[]{72, 1, 195, 66, 203, 5}) {
            map.put(key, "x");
        }
        int[] keys = map.getKeys();
        assertEquals(6, keys.length);
        // Whatever the insert order, getKeys puts the body key 72 last.
        assertEquals(72, keys[5]);
        // Putting null removes the key, leaving five.
        map.put(72, null);
        assertEquals(5, map.getKeys().length);
    }

    @Test
    public void connectTakesPeerSizeAndSessionIdThenFramesCarryIt() throws Exception {
        // The connect reply carries header 0xCB with the four value bytes 0, 0, 1, 2.
        Peer peer = new Peer(join(connectReply(0x400, bytes(0xCB, 0, 0, 1, 2)), SUCCESS));
        PacketConnection obex = new PacketConnection(peer);
        obex.exchange(obex.newPacket());
        assertEquals(0x400, obex.getBufferSize());
        obex.disconnect(null);
        java.util.List<byte[]> frames = peer.frames();
        // The client's own connect asks for packets of 0x2000 bytes.
        assertArrayEquals(bytes(0x80, 0, 7, 0x10, 0, 0x20, 0), frames.get(0));
        // The disconnect sends back the same 0xCB header value that the peer gave.
        assertArrayEquals(bytes(0x81, 0, 8, 0xCB, 0, 0, 1, 2), frames.get(1));
    }

    @Test
    public void connectRefusedEndsInError() throws Exception {
        PacketConnection obex = new PacketConnection(new Peer(join(bytes(0xC3, 0, 7, 0x10, 0, 0, 0x40))));
        try {
            obex.exchange(obex.newPacket());
            fail();
        } catch (IOException expected) {
            // The message shows the refusal's response code in hex.
            assertEquals("Connection not accepted c3", expected.getMessage());
        }
    }

    @Test
    public void putSendsHeadersThenBodyInFramesOfThePeerSizeThenEndOfBody() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] replies = join(connectReply(64, new byte[0]), CONTINUE);
        // The five CONTINUE replies answer the header frame and the body frames before SUCCESS
        // ends the PUT. A 64-byte frame holds at most 58 body bytes once its 3-byte prefix and the
        // body header's 3 bytes are taken, so 200 bytes need at least four body frames.
        for (int i = 0; i < 4; i++) {
            replies = join(replies, CONTINUE);
        }
        Peer peer = new Peer(join(replies, SUCCESS));
        PacketConnection obex = new PacketConnection(peer);
        IntMap request = obex.exchange(obex.newPacket());
        request.put(1, "f.txt");
        request.put(195, new Long(data.length));
        ObexConnection put = obex.createRequest(request);
        put.openOutputStream().write(data);
        put.close();

        java.util.List<byte[]> frames = peer.frames();
        byte[] first = frames.get(1);
        // Opcode 2 without the high bit is a PUT that is not final; its headers start after the
        // 3-byte prefix.
        assertEquals(2, first[0]);
        IntMap headers = PacketConnection.decode(first, 3);
        assertEquals("f.txt", headers.get(1));
        assertEquals(new Long(200), headers.get(195));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each frame between the header frame and the last one carries one body chunk, and the
        // chunks joined must equal the data.
        for (int i = 2; i < frames.size() - 1; i++) {
            byte[] frame = frames.get(i);
            assertEquals(2, frame[0]);
            assertTrue(frame.length <= 64);
            body.write((byte[]) PacketConnection.decode(frame, 3).get(72));
        }
        assertArrayEquals(data, body.toByteArray());
        // The last frame has the final bit set and carries an empty end-of-body header, 0x49, of
        // length 3.
        assertArrayEquals(bytes(0x82, 0, 6, 0x49, 0, 3), frames.get(frames.size() - 1));
    }

    @Test(timeout = 5000)
    public void peerClosingMidFrameEndsInError() throws Exception {
        // Only two bytes of a reply arrive, so reading the rest meets end of stream; the timeout
        // turns a hang into a failure.
        PacketConnection obex = new PacketConnection(new Peer(bytes(0xA0, 0)));
        try {
            obex.exchange(obex.newPacket());
            fail();
        } catch (IOException expected) {
            assertEquals("Connection closed", expected.getMessage());
        }
    }

    @Test(timeout = 5000)
    public void getThatTheServerRefusesMidwayEndsInError() throws Exception {
        Peer peer = new Peer(join(connectReply(0x400, new byte[0]), CONTINUE, CONTINUE, bytes(0xC4, 0, 3)));
        PacketConnection obex = new PacketConnection(peer);
        try {
            new ObexConnection(obex, obex.exchange(obex.newPacket()), 3);
            fail();
        } catch (IOException expected) {
            assertEquals("Error while sending GET command c4", expected.getMessage());
        }
        // Four frames went out: the connect and three GET frames, the last of which the refusal
        // answered.
        assertEquals(4, peer.frames().size());
    }

    @Test(timeout = 5000)
    public void finalPutThatFailsFailsTheClose() throws Exception {
        // The final PUT is answered with a refusal or with nothing at all, and close must fail in
        // both cases.
        byte[][] finalReplies = {bytes(0xC3, 0, 3), new byte[0]};
        String[] errors = {"Error while sending PUT command c3", "Connection closed"};
        for (int i = 0; i < finalReplies.length; i++) {
            PacketConnection obex = new PacketConnection(new Peer(join(connectReply(0x400, new byte[0]), CONTINUE, finalReplies[i])));
            ObexConnection put = obex.createRequest(obex.exchange(obex.newPacket()));
            try {
                put.close();
                fail();
            } catch (IOException expected) {
                assertEquals(errors[i], expected.getMessage());
            }
        }
    }

    @Test(timeout = 5000)
    public void closeOfAnotherOperationSendsNothingAndWakesItsReader() throws Exception {
        Peer peer = new Peer(join(connectReply(0x400, new byte[0]), SUCCESS));
        PacketConnection obex = new PacketConnection(peer);
        final ObexConnection other = new ObexConnection(obex, obex.exchange(obex.newPacket()), 0);
        new Thread() {
            public void run() {
                try {
                    // Closes the operation from another thread after 200 ms; the read below must
                    // then end in "Connection closed".
                    Thread.sleep(200);
                    other.close();
                } catch (Exception ex) {
                }
            }
        }.start();
        try {
            other.openInputStream().read();
            fail();
        } catch (IOException expected) {
            assertEquals("Connection closed", expected.getMessage());
        }
        other.close();
        // After both closes the peer holds just two frames.
        assertEquals(2, peer.frames().size());
    }

    @Test
    public void refusedPutEndsInTheProgramsError() throws Exception {
        Peer peer = new Peer(join(connectReply(0x400, new byte[0]), CONTINUE, bytes(0xC3, 0, 3)));
        PacketConnection obex = new PacketConnection(peer);
        ObexConnection put = obex.createRequest(obex.exchange(obex.newPacket()));
        try {
            // The refusal surfaces from the write itself, before close is called.
            put.openOutputStream().write(new byte[10]);
            fail();
        } catch (IOException expected) {
            assertEquals("Error while sending PUT command c3", expected.getMessage());
        }
    }
}
