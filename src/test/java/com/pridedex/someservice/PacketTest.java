/*
 * Checks Packet's wire form: a 16-byte little-endian header holding the magic value, the payload
 * length, the command and the command's bitwise complement, followed by the payload. stream builds
 * such bytes by hand, including broken ones. reading wraps them in a Socket whose only working
 * part is its input stream, so receive can be fed exact bytes without a network. The round-trip
 * test sends a packet over a real loopback socket pair and compares the raw bytes as well as the
 * parsed fields.
 */
package com.pridedex.someservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class PacketTest {

    /** A header (magic, length, command, checksum) followed by a payload of payloadBytes bytes 0, 1, 2, .... */
    private static byte[] stream(int magic, int length, int command, int checksum, int payloadBytes) {
        // Layout: 16 bytes of header, then payload bytes counting up from 0, each cast to byte.
        ByteBuffer b = ByteBuffer.allocate(16 + payloadBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(magic).putInt(length).putInt(command).putInt(checksum);
        for (int i = 0; i < payloadBytes; i++) {
            b.put((byte) i);
        }
        return b.array();
    }

    /** A socket that reads these bytes. */
    private static Socket reading(byte[] bytes) {
        // An unconnected Socket with only getInputStream overridden, so receive can read from it
        // without a network.
        return new Socket() {
            final InputStream in = new ByteArrayInputStream(bytes);

            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
    }

    @Test
    public void sendAndReceiveRoundTripOverASocketPair() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            Packet sent = new Packet();
            sent.command = 7;
            sent.payload = new byte[12];
            sent.writeIntLittleEndian(sent.payload, 0, 0x01020304);
            // The packet is sent twice: the first copy is read raw and checked byte by byte, and
            // the second is parsed by receive.
            sent.sendPayload(client);
            sent.sendPayload(client);
            // 0x01020304 written little-endian at offset 0 gives 4,3,2,1; the other eight bytes
            // stay 0 from the new array.
            byte[] payload = {4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0};

            byte[] first = accepted.getInputStream().readNBytes(28);
            // Header: magic, length 12, command 7 and checksum ~7.
            assertArrayEquals(stream(1437226410, 12, 7, ~7, 0), Arrays.copyOf(first, 16));
            assertArrayEquals(payload, Arrays.copyOfRange(first, 16, 28));

            Packet received = new Packet();
            received.receive(accepted);
            assertEquals(7, received.command);
            assertEquals(12, received.payloadLength);
            assertArrayEquals(payload, received.payload);
        }
    }

    @Test
    public void badHeadersAndShortStreamsThrow() {
        // Each must throw IOException. The cut streams stop at byte 10, inside the 16-byte header,
        // and at byte 20, 4 bytes into a 12-byte payload.
        byte[][] bad = {
            stream(1437226411, 4, 8, ~8, 4),                               // bad magic
            stream(1437226410, 4, 8, 8, 4),                                // bad checksum
            stream(1437226410, -1, 8, ~8, 0),                              // negative length
            Arrays.copyOf(stream(1437226410, 4, 8, ~8, 4), 10),            // ends in the header
            Arrays.copyOf(stream(1437226410, 12, 8, ~8, 12), 20),          // ends in the payload
        };
        for (byte[] bytes : bad) {
            assertThrows(java.io.IOException.class, () -> new Packet().receive(reading(bytes)));
        }
    }

    @Test
    public void payloadIsKeptOnZeroLengthAndGrowsForLongOnes() throws Exception {
        Packet packet = new Packet();
        // A 4-byte payload. The following zero-length packet keeps that same array, so
        // payload.length can be larger than the length just received.
        packet.receive(reading(stream(1437226410, 4, 8, ~8, 4)));
        byte[] old = packet.payload;
        packet.receive(reading(stream(1437226410, 0, 10, ~10, 0)));
        assertEquals(10, packet.command);
        assertSame(old, packet.payload);

        // 20000 bytes is more than the old array holds, so the array is replaced by one of exactly
        // that size, with its last byte being (byte) 19999.
        packet.receive(reading(stream(1437226410, 20000, 8, ~8, 20000)));
        assertEquals(20000, packet.payload.length);
        assertEquals((byte) 19999, packet.payload[19999]);
    }
}
