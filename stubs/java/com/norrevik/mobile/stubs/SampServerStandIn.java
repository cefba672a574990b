/*
 * Stand-in for a game server's query port (UDP) on this machine. It is not part of the app: it
 * answers the status request SampServerQuery sends ("SAMP", the 4 address bytes, the port, opcode
 * 'i') as a game server does: the 11-byte header echoed, a password byte, players and max players
 * (16-bit little-endian), then hostname, mode and language (32-bit little-endian length,
 * windows-1252), with the values it is given. Other packets get no answer.
 */
package com.norrevik.mobile.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public final class SampServerStandIn implements AutoCloseable {
    private final DatagramSocket socket;
    private final byte[] info;

    /** Port 0 takes a free port (see port()). */
    public SampServerStandIn(String address, int port, String hostname, String mode, String language,
                             int players, int maxPlayers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(players & 0xff);
        out.write(players >>> 8 & 0xff);
        out.write(maxPlayers & 0xff);
        out.write(maxPlayers >>> 8 & 0xff);
        for (String value : new String[]{hostname, mode, language}) {
            byte[] bytes = value.getBytes(Charset.forName("windows-1252"));
            for (int shift = 0; shift < 32; shift += 8) out.write(bytes.length >>> shift & 0xff);
            out.write(bytes);
        }
        info = out.toByteArray();
        // Several starts on one machine may serve the same catalogue's ports at once.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread thread = new Thread(this::serve, "samp-stand-in-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] request = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                if (packet.getLength() != 11 || request[0] != 'S' || request[1] != 'A' || request[2] != 'M'
                        || request[3] != 'P' || request[10] != 'i') continue;
                byte[] reply = new byte[11 + info.length];
                System.arraycopy(request, 0, reply, 0, 11);
                System.arraycopy(info, 0, reply, 11, info.length);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
