/*
 * Carries one request over a PacketConnection and exposes the outcome as a ContentConnection. The
 * constructor sends the request, answers a 77 challenge once when credentials are set, accepts
 * only a -112 or -96 reply, and in mode 3 fetches any remaining parts before returning.
 * applyHeaders keeps non-body headers in a map, 195 and 66 also setting length and type, and feeds
 * 72 and 73 bodies into a FeedInputStream that callers read. In mode 2 each write goes out as
 * 72-header frames and close may send a closing frame; otherwise writes loop back into that input
 * stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ObexConnection implements StreamContentConnection {
    private PacketConnection connection;
    /**
     * Headers to travel with the next body chunk: the request at first, a fresh packet after the
     * handshake, then null after each chunk until the next write makes one.
     */
    private IntMap packet;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Stays -1 until a reply carries a 195 header.
     */
    private long length = -1L;
    private IntMap header;
    private String type = null;
    private boolean closed = false;
    /**
     * The mode as passed in; the constructor's local copy may become 130, but the read methods
     * test this original value.
     */
    private int mode;
    /**
     * Set only for a mode 2 request sent without a 73 header, so close knows a closing frame is
     * still owed.
     */
    private boolean sendFinalOnClose = false;

    public ObexConnection(PacketConnection connection, IntMap request, int mode) throws IOException {
        this.connection = connection;
        this.packet = request;
        // Masking with 127 drops the 128 bit, so both 2 and 130 get the framing output stream.
        if ((mode & 127) == 2) {
            this.outputStream = new OutputStream() {
                public final void write(int value) throws IOException {
                    this.write(new byte[]{(byte) (value & 255)});
                }

                public final void write(byte[] data) throws IOException {
                    this.write(data, 0, data.length);
                }

                public final synchronized void write(byte[] data, int offset, int count) throws IOException {
                    byte[] encoded = packet != null ? PacketConnection.encode(packet) : new byte[0];

                    // Split data that does not fit into a single frame
                    while (count + 3 + encoded.length + 3 > connection.getBufferSize()) {
                        // Each pass sends the largest chunk that fits beside the encoded headers
                        // and six framing bytes; e.g. buffer 255, encoded 10 and count 500 send
                        // 239, then 239, leaving 22 for the final frame below.
                        this.write(data, offset, connection.getBufferSize() - 3 - encoded.length - 3);
                        offset += connection.getBufferSize() - 3 - encoded.length - 3;
                        count -= connection.getBufferSize() - 3 - encoded.length - 3;
                    }

                    if (packet == null) {
                        packet = connection.newPacket();
                    }

                    byte[] chunk = new byte[count];
                    System.arraycopy(data, offset, chunk, 0, count);
                    packet.put(72, chunk);
                    encoded = PacketConnection.encode(packet);
                    connection.sendFrame(2, encoded);
                    packet = null;
                    // Only -112 is accepted per chunk; anything else fails the write with the code
                    // in hex, e.g. -60 is shown as c4.
                    if ((encoded = connection.receive())[0] != -112) {
                        throw new IOException("Error while sending PUT command " + Integer.toHexString(encoded[0] & 255));
                    }
                }
            };
        } else {
            // Outside mode 2 nothing is sent: written bytes are appended to this connection's own
            // input stream, so a reader sees them as if received.
            this.outputStream = new OutputStream() {
                public final void write(int value) throws IOException {
                    ((FeedInputStream) inputStream).feed(new byte[]{(byte) value});
                }

                public final void write(byte[] data, int offset, int count) throws IOException {
                    byte[] chunk = new byte[count];
                    System.arraycopy(data, offset, chunk, 0, count);
                    ((FeedInputStream) inputStream).feed(chunk);
                }

                public final void write(byte[] data) {
                    ((FeedInputStream) inputStream).feed(data);
                }
            };
        }

        this.inputStream = new FeedInputStream();
        this.mode = mode;
        byte[] response;
        // A PUT whose request already holds a 73 header goes out as 130 and needs no closing
        // frame.
        if (request.get(73) != null && mode == 2) {
            mode = 130;
        }

        if (connection instanceof PacketConnection) {
            // Only mode 3 gains the 128 bit, going out as 131; 2 and 130 are sent unchanged.
            connection.sendFrame(mode == 3 ? mode | 128 : mode, PacketConnection.encode(request));
            response = connection.receive();
            IntMap reply = PacketConnection.decode(response, 3);
            byte[] authResponse;
            if ((authResponse = (byte[]) reply.get(78)) != null && connection.getCredentials() != null) {
                connection.authenticate(authResponse);
            }

            byte[] challenge;
            if ((challenge = (byte[]) reply.get(77)) != null && connection.getCredentials() != null) {
                // Answer the challenge and resend the request
                request.put(78, IntMap.buildEntry(challenge, connection.getCredentials()));
                // One retry only: a challenge in this second reply is not answered, and its code
                // is judged below.
                connection.sendFrame(mode == 3 ? mode | 128 : mode, PacketConnection.encode(request));
                response = connection.receive();
                reply = PacketConnection.decode(response, 3);
            }

            if (response[0] == -112 || response[0] == -96) {
                this.applyHeaders(reply);
                // Tests the local mode, so a PUT bumped to 130 never arms the closing frame.
                if (mode == 2) {
                    this.sendFinalOnClose = true;
                }

                // A -96 reply already ended the GET, so only -112 calls fetchRemaining, which
                // buffers the whole body before the constructor returns.
                if (mode == 3 && response[0] != -96) {
                    this.fetchRemaining();
                }
            } else {
                throw new IOException("Command not accepted " + Integer.toHexString(response[0] & 255) + "(" + Integer.toHexString(mode & 255) + ")");
            }

            // Later body writes start from an empty packet rather than resending the request.
            this.packet = connection.newPacket();
        } else {
            this.header = request;
        }

    }

    // Keeps sending GET while the server answers continue (-112); any reply but the final -96
    // then fails the GET.
    private void fetchRemaining() throws IOException {
        byte[] response;
        do {
            // An empty frame just asks for the next part.
            this.connection.sendFrame(3, new byte[0]);
            response = this.connection.receive();
            this.applyHeaders(PacketConnection.decode(response, 3));
        } while (response[0] == -112);
        if (response[0] != -96) {
            throw new IOException("Error while sending GET command " + Integer.toHexString(response[0] & 255));
        }

    }

    public final String getEncoding() {
        return null;
    }

    public final long getLength() {
        return this.length;
    }

    public final String getType() {
        return this.type;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.inputStream);
    }

    public final InputStream openInputStream() throws IOException {
        return this.inputStream;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.outputStream);
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.outputStream;
    }

    /**
     * Wakes a reader waiting for data. Only a PUT opened without a 73 header needs the final frame,
     * sent once; a reply other than success (-96) or an I/O error fails the close.
     */
    public final void close() throws IOException {
        // Set first so a reader polling in awaitData gives up within one 50 ms wait.
        this.closed = true;
        if (!this.sendFinalOnClose) {
            return;
        }
        // Cleared before sending, so a failed send is not repeated by a second close.
        this.sendFinalOnClose = false;
        
        try {
            this.connection.sendFrame(130, new byte[]{73, 0, 3});
            byte[] reply = this.connection.receive();
            if (reply[0] != -96) {
                throw new IOException("Error while sending PUT command " + Integer.toHexString(reply[0] & 255));
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Body headers (72, 73) go to the input stream, the rest is stored
    private void applyHeaders(IntMap reply) {
        if (this.header == null) {
            this.header = this.connection.newPacket();
        }

        // If getKeys fails this empty array stays and none of the reply's headers are applied.
        int[] keys = new int[0];

        try {
            keys = reply.getKeys();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] != 72 && keys[i] != 73) {
                if (keys[i] == 195) {
                    this.length = ((Long) reply.get(195));
                } else if (keys[i] == 66) {
                    this.type = (String) reply.get(66);
                }

                this.header.put(keys[i], reply.get(keys[i]));
            } else {
                ((FeedInputStream) this.inputStream).feed((byte[]) reply.get(keys[i]));
            }
        }

    }

    /**
     * Growable byte queue between feed and readers; bytes from readpos up to writepos are unread,
     * and feed, the reads and available synchronize on this stream.
     */
    private final class FeedInputStream extends InputStream {
        public byte[] buffer = new byte[100];
        public int readpos = 0;
        public int writepos = 0;

        public final synchronized int available() {
            return closed ? 0 : this.writepos - this.readpos;
        }

        public final synchronized void feed(byte[] data) {
            // Doubles until the new data fits after the unread bytes, moving those to the front;
            // e.g. capacity 100, readpos 40, writepos 90 and 30 new bytes: 120 > 100, so a
            // 200-byte buffer takes the 50 unread bytes and writepos becomes 50.
            while (this.writepos + data.length > this.buffer.length) {
                byte[] grown = new byte[this.buffer.length * 2];
                System.arraycopy(this.buffer, this.readpos, grown, 0, this.writepos - this.readpos);
                this.buffer = grown;
                this.writepos -= this.readpos;
                this.readpos = 0;
            }

            System.arraycopy(data, 0, this.buffer, this.writepos, data.length);
            this.writepos += data.length;
            this.notify();
        }

        private synchronized void awaitData() throws IOException {
            while (this.writepos <= this.readpos) {
                if (closed) {
                    throw new IOException("Connection closed");
                }

                try {
                    this.wait(50L);
                } catch (Exception e) {
                }
            }

        }

        public final synchronized int read() throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            } else {
                // In modes 2 and 3 an empty buffer means end of stream, since their reply bodies
                // are buffered in the constructor; other modes wait in awaitData for fed bytes.
                if (mode == 3) {
                    if (this.available() == 0) {
                        return -1;
                    }
                }

                if (mode == 2) {
                    if (this.available() == 0) {
                        return -1;
                    }
                }

                this.awaitData();
                return this.buffer[this.readpos++] & 255;
            }
        }

        public final synchronized int read(byte[] target, int offset, int count) throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            } else {
                if (mode == 3) {
                    if (this.available() == 0) {
                        return -1;
                    }
                }

                if (mode == 2) {
                    if (this.available() == 0) {
                        return -1;
                    }
                }

                this.awaitData();
                int copied;
                // Copies the smallest of the unread bytes, the room after offset, and count; e.g.
                // 120 unread, target length 64, offset 10, count 30 gives 54, then 30.
                if ((copied = this.available()) > target.length - offset) {
                    copied = target.length - offset;
                }

                if (copied > count) {
                    copied = count;
                }

                System.arraycopy(this.buffer, this.readpos, target, offset, copied);
                this.readpos += copied;
                return copied;
            }
        }

        /**
         * Ends reads for the whole connection but sends nothing; only the outer close sends the
         * closing frame.
         */
        public final void close() {
            closed = true;
        }

        public final void reset() {
            this.readpos = this.writepos = 0;
        }
    }
}
