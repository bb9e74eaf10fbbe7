/*
 * Frames one message on a socket. send fills the header from command and the payload length and
 * writes header plus payload. receive reads a header, accepts it only with the expected magic and
 * a checksum equal to the bitwise NOT of command, then loads the payload. Fields persist between
 * calls, so a reused object keeps its last header and payload.
 */
package com.pridedex.someservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// Header: magic, payload length, command, checksum (little-endian ints), then the payload
class Packet{
    int magic;
    int payloadLength;
    int command;
    int checksum;
    byte[] payload;
    byte[] header = new byte[16];

    /**
     * read may return fewer bytes than asked for, so this loops until len bytes have arrived. End
     * of stream throws instead of returning a short buffer.
     */
    private void readFully(InputStream in, byte[] arr, int len) throws IOException {
        int ipos = 0;
        while (len > 0) {
            int ret = in.read(arr, ipos, len);
            if (ret == -1) {
            	throw new IOException("E ret:" + ret);
            }
            if (ret <= 0)
            	throw new IOException("E ret:" + ret);
            len -= ret;
            ipos += ret;
        }
    }


    private void readPayload(InputStream in, int len) throws IOException {
        // Reuses the current payload if it is big enough. Otherwise it starts at no more than 8192
        // bytes and doubles up to len as data arrives, so a large claimed length is only allocated
        // as its bytes come in. For len 20000 the buffer grows 8192, 16384, 20000. A reused buffer
        // may be longer than len, so readers must bound it with payloadLength.
        byte[] buf = (payload != null && payload.length >= len) ? payload : new byte[Math.min(len, 8192)];
        int filled = 0;
        while (filled < len) {
            if (filled == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) len, (long) buf.length * 2));
            }
            int ret = in.read(buf, filled, Math.min(buf.length, len) - filled);
            if (ret <= 0)
            	throw new IOException("E ret:" + ret);
            filled += ret;
        }
        payload = buf;
    }

    /**
     * Without reuse the array is resized to exactly size; with reuse it only grows and keeps any
     * larger array.
     */
    public void allocatePayload(int size, boolean reuse) {
    	if (!reuse || payload == null) {
    		if (payload == null || payload.length != size) {
    			payload = new byte[size];
    		}
    		return;
    	}
    
    	if (payload.length < size) {
    		payload = new byte[size];
    	}
    }

    public void receive(Socket sock) throws IOException {
        InputStream ins = sock.getInputStream();

	    readFully(ins, header, header.length);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        magic = buffer.getInt(0);
        payloadLength = buffer.getInt(4);
        command = buffer.getInt(8);
        checksum = buffer.getInt(12);
        // A bad magic or checksum rejects the frame before any payload bytes are read.
        if (magic != 1437226410 || checksum != ~command) {
            throw new IOException("E header");
        }
        if (payloadLength < 0) {
            throw new IOException("E len:" + payloadLength);
        }
	    // A zero length leaves the previous payload in place.
	    if (payloadLength > 0) {
    		readPayload(ins, payloadLength);
	    }
    }

    public void send(Socket sock, int offset, int payloadLength) throws IOException {
        magic = 1437226410;
        // The header is recomputed on every send, so callers set only command and the payload.
        checksum = ~command;
        this.payloadLength = payloadLength;
        OutputStream outs = sock.getOutputStream();

        writeIntLittleEndian(header, 0, magic);
        writeIntLittleEndian(header, 4, this.payloadLength);
        writeIntLittleEndian(header, 8, command);
        writeIntLittleEndian(header, 12, checksum);
        outs.write(header);
        if (this.payloadLength !=0 )
        	outs.write(payload, offset, this.payloadLength);
    }

    public void writeIntLittleEndian(byte[] buffer, int index, int value) {
        // The lowest byte goes first, so 7 becomes 07 00 00 00.
        buffer[index] = (byte)(value & 255);
        buffer[index + 1] = (byte)(value >> 8 & 255);
        buffer[index + 2] = (byte)(value >> 16 & 255);
        buffer[index + 3] = (byte)(value >> 24 & 255);
    }

    public void sendPayload(Socket sock) throws IOException {
    	// The whole array is sent; a null payload sends a header with length 0 and no body.
    	int l = payload != null ? payload.length : 0;
    	send(sock, 0, l);
    }
}
