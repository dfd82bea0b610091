// Stand-in (stubs/engines) for the ByeDPI JNI proxy: a plain loopback SOCKS5 forwarder on the -i/-p of its argv; the DPI-evasion arguments are ignored.
package org.evvato.sync.network.byedpi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ByeDpiProxy {
    private static final AtomicInteger NEXT_FD = new AtomicInteger(3);
    private static final Map<Integer, Socks5Forwarder> OPEN = new ConcurrentHashMap<>();

    /** Binds the listening socket named by argv (ciadpi -i ADDR -p PORT ...); returns its handle, or -1. */
    public int createSocket(String[] argv) {
        String addr = "127.0.0.1";
        int port = 1080;
        for (int i = 0; i + 1 < argv.length; i++) {
            if (argv[i].equals("-i")) addr = argv[i + 1];
            if (argv[i].equals("-p")) port = Integer.parseInt(argv[i + 1]);
        }
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(addr), port), 50);
            int fd = NEXT_FD.getAndIncrement();
            OPEN.put(fd, new Socks5Forwarder(server));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Serves connections until [stopProxy] closes the socket. */
    public int startProxy(int fd) {
        Socks5Forwarder f = OPEN.get(fd);
        if (f == null) return -1;
        f.serve();
        return 0;
    }

    public int stopProxy(int fd) {
        Socks5Forwarder f = OPEN.remove(fd);
        if (f == null) return -1;
        f.close();
        return 0;
    }
}
