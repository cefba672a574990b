/*
 * Asks a game server for its status in a single UDP round trip. It resolves the host to its first
 * IPv4 address, sends an 11-byte info request, and waits up to 2500 ms for one datagram. The reply
 * is decoded with a bounds-checked cursor into a ServerStatus. Every failure, from name lookup to
 * a malformed reply, becomes an unavailable status carrying the exception's simple class name
 * instead of being thrown. The measured ping includes name resolution, because the clock starts
 * before the lookup.
 */
package com.norrevik.mobile.launcher.server;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.Charset;

/** Performs the SA-MP opcode `i` query and parses little-endian fields. */
public final class SampServerQuery {
    private static final int TIMEOUT_MS = 2500;

    @NonNull
    public ServerStatus query(@NonNull ServerEndpoint endpoint) {
        long started = System.currentTimeMillis();
        try {
            InetAddress address = firstIpv4(endpoint.host);
            byte[] request = request(address.getAddress(), endpoint.port);
            // Reads at most 4096 bytes; a longer datagram is truncated by the socket.
            byte[] response = new byte[4096];
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MS);
                socket.send(new DatagramPacket(request, request.length, address, endpoint.port));
                DatagramPacket packet = new DatagramPacket(response, response.length);
                // Blocks until a datagram arrives or the timeout throws SocketTimeoutException,
                // which the catch below turns into an unavailable status.
                socket.receive(packet);
                return parse(response, packet.getLength(), System.currentTimeMillis() - started);
            }
        } catch (IOException | RuntimeException exception) {
            return ServerStatus.unavailable(exception.getClass().getSimpleName());
        }
    }

    @NonNull
    private static InetAddress firstIpv4(@NonNull String host) throws IOException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            // Only IPv4 is accepted because the request embeds a four-byte address.
            if (address instanceof Inet4Address) return address;
        }
        throw new IOException("IPv4 address unavailable");
    }

    @NonNull
    private static byte[] request(@NonNull byte[] ip, int port) throws IOException {
        // Layout: four magic bytes, the four address bytes, the port in little-endian order, then
        // the opcode. Example: port 7777 is 0x1E61, written as 0x61 then 0x1E.
        ByteArrayOutputStream output = new ByteArrayOutputStream(11);
        output.write(new byte[]{'S', 'A', 'M', 'P'});
        output.write(ip);
        output.write(port & 0xff);
        output.write((port >>> 8) & 0xff);
        output.write('i');
        return output.toByteArray();
    }

    @NonNull
    private static ServerStatus parse(@NonNull byte[] data, int length, long pingMs) throws IOException {
        // 20 is the fixed part: 11 header bytes, the skipped byte, two 16-bit counts and the first
        // string's 4-byte length. Offsets 4 to 9, the echoed address and port, are not compared.
        if (length < 20 || data[0] != 'S' || data[1] != 'A' || data[2] != 'M' || data[3] != 'P'
                || data[10] != 'i') {
            throw new IOException("Invalid SA-MP query response");
        }
        Cursor cursor = new Cursor(data, length, 11);
        // Skips one byte whose value is not used.
        cursor.readByte();
        ServerStatus status = new ServerStatus();
        status.players = cursor.readU16();
        status.maxPlayers = cursor.readU16();
        status.hostname = cursor.readString();
        status.gamemode = cursor.readString();
        status.language = cursor.readString();
        status.pingMs = pingMs;
        status.online = true;
        return status;
    }

    private static final class Cursor {
        private final byte[] data;
        private final int length;
        private int offset;

        Cursor(@NonNull byte[] data, int length, int offset) {
            this.data = data;
            this.length = length;
            this.offset = offset;
        }

        int readByte() throws IOException {
            require(1);
            return data[offset++] & 0xff;
        }

        int readU16() throws IOException {
            require(2);
            return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
        }

        /**
         * Returned as a long so that lengths at or above 2^31 stay positive and are caught by the
         * cap in readString.
         */
        long readU32() throws IOException {
            require(4);
            return (data[offset++] & 0xffL) | ((data[offset++] & 0xffL) << 8)
                    | ((data[offset++] & 0xffL) << 16) | ((data[offset++] & 0xffL) << 24);
        }

        @NonNull
        String readString() throws IOException {
            long declared = readU32();
            // The cap bounds string size, and the remaining-bytes check rejects lengths that run
            // past the received data. Example: with 30 bytes received and offset at 24 after the
            // prefix, a declared length of 7 is rejected.
            if (declared > 2048L || declared > length - offset) throw new IOException("Invalid query string");
            int size = (int) declared;
            // Decoded with a single-byte charset, so each byte maps to exactly one character.
            String value = new String(data, offset, size, Charset.forName("windows-1252"));
            offset += size;
            return value;
        }

        void require(int bytes) throws IOException {
            // Compares against the received length rather than the 4096-byte buffer, so leftover
            // buffer bytes are never read.
            if (offset + bytes > length) throw new IOException("Truncated query response");
        }
    }
}
