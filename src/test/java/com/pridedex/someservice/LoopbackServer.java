package com.pridedex.someservice;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A test's own server on 127.0.0.1:4242, where the service reports: it records each status as
 * {connection, orientation, screen state, encoder type} and answers with the next queued reply
 * {command, int...}, or 8,0,0,1 (nothing to do) when none is queued.
 */
class LoopbackServer implements Closeable {
    final BlockingQueue<int[]> statuses = new LinkedBlockingQueue<>();
    final Queue<int[]> replies = new ConcurrentLinkedQueue<>();
    /** How long the first reply is held back. */
    final AtomicLong lateReplyMillis = new AtomicLong();
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    LoopbackServer(int[]... replies) throws IOException {
        this.replies.addAll(List.of(replies));
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 4242));
        new Thread(this::accept).start();
    }

    private void accept() {
        try {
            for (int connection = 0; ; connection++) {
                Socket socket = server.accept();
                sockets.add(socket);
                int id = connection;
                new Thread(() -> serve(socket, id)).start();
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    private void serve(Socket socket, int connection) {
        try {
            while (true) {
                Packet status = new Packet();
                status.receive(socket);
                ByteBuffer b = ByteBuffer.wrap(status.payload).order(ByteOrder.LITTLE_ENDIAN);
                statuses.add(new int[] {connection, b.getInt(0), b.getInt(4), b.getInt(8)});
                int[] next = replies.poll();
                int[] reply = next != null ? next : new int[] {8, 0, 0, 1};
                Thread.sleep(lateReplyMillis.getAndSet(0));
                Packet packet = new Packet();
                packet.command = reply[0];
                packet.payload = new byte[4 * (reply.length - 1)];
                for (int i = 1; i < reply.length; i++) {
                    packet.writeIntLittleEndian(packet.payload, 4 * (i - 1), reply[i]);
                }
                packet.sendPayload(socket);
            }
        } catch (IOException | InterruptedException e) {
            // the service closed the connection, or close() did
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }
}
