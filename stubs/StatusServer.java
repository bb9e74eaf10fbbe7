// Stand-in for the local server that commands ChangeOrientationService: it listens on
// 127.0.0.1:4242, prints each status packet the service sends and answers it with the next reply
// given on the command line. Run: java stubs/StatusServer.java REPLY...
// A reply COMMAND[,INT...] is one packet with that command and those ints as its little-endian
// payload, e.g. 8,1,20,1 (force landscape, keep awake) or 10. When the replies run out it exits.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class StatusServer {
    static final int MAGIC = 1437226410;
    static final AtomicInteger next = new AtomicInteger();
    static String[] replies;

    public static void main(String[] args) throws IOException {
        replies = args;
        ServerSocket server = new ServerSocket(4242, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("StatusServer: listening on 127.0.0.1:4242 with " + args.length + " replies");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    // One connection: a status in, the next reply out, until the service closes it.
    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getInt(4);
                int command = h.getInt(8);
                if (h.getInt(0) != MAGIC || h.getInt(12) != ~command || length < 0) {
                    throw new IOException("bad header");
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                if (command == 7 && length >= 12) {
                    System.out.println("status: orientation " + p.getInt(0) + ", screen " + p.getInt(4)
                            + ", encoder " + p.getInt(8));
                } else {
                    System.out.println("packet: command " + command + ", " + length + " bytes");
                }
                int index = next.getAndIncrement();
                if (index >= replies.length) {
                    System.out.println("replies used up: closing");
                    System.exit(0);
                }
                out.write(encode(replies[index]));
                System.out.println("reply: " + replies[index]);
            }
        } catch (IOException e) {
            // The service closed the connection, or sent something that is not a packet.
        }
    }

    static byte[] encode(String reply) {
        String[] parts = reply.split(",");
        int command = Integer.parseInt(parts[0]);
        ByteBuffer b = ByteBuffer.allocate(16 + 4 * (parts.length - 1)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(MAGIC).putInt(4 * (parts.length - 1)).putInt(command).putInt(~command);
        for (int i = 1; i < parts.length; i++) {
            b.putInt(Integer.parseInt(parts[i]));
        }
        return b.array();
    }
}
