// Stand-in (stubs/engines): plain loopback SOCKS5 forwarder shared by the ByeDPI and Xray stand-ins; no obfuscation.
package org.evvato.sync.network.byedpi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Accepts SOCKS5 (no auth, CONNECT) clients on a bound server socket and relays their bytes. */
public final class Socks5Forwarder {
    private final ServerSocket server;

    public Socks5Forwarder(ServerSocket server) {
        this.server = server;
    }

    /** Blocks until the server socket is closed. */
    public void serve() {
        while (!server.isClosed()) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                break;
            }
            Thread t = new Thread(() -> handle(client), "socks5-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static void handle(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            out.flush();
            int ver = in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            switch (in.readUnsignedByte()) {
                case 1: { byte[] a = new byte[4]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                case 3: { byte[] a = new byte[in.readUnsignedByte()]; in.readFully(a); host = new String(a, "US-ASCII"); break; }
                case 4: { byte[] a = new byte[16]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                default: return;
            }
            int port = in.readUnsignedShort();
            if (ver != 5 || cmd != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            Socket upstream = new Socket();
            try {
                upstream.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                upstream.close();
                return;
            }
            try (Socket u = upstream) {
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                Thread up = new Thread(() -> pump(in, u), "socks5-up");
                up.setDaemon(true);
                up.start();
                try {
                    u.getInputStream().transferTo(out);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
