// Stand-in (stubs/engines) for the xray-core binary (libxray.so): `run -config FILE` opens the config's "socks-in" inbound as a plain loopback SOCKS5 forwarder; outbounds are not dialled.
package org.evvato.sync.network.tunnel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.evvato.sync.network.byedpi.Socks5Forwarder;

public final class XrayStandIn {
    public static void main(String[] args) throws Exception {
        String config = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-config")) config = new String(Files.readAllBytes(Paths.get(args[i + 1])), "UTF-8");
        }
        if (config == null) throw new IllegalArgumentException("usage: run -config FILE");
        int port = socksPort(config);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        System.out.println("socks-in listening on 127.0.0.1:" + port);
        new Socks5Forwarder(server).serve();
    }

    /** Port of the inbound object tagged "socks-in" (the "port" key at that object's own level). */
    static int socksPort(String json) {
        Matcher t = Pattern.compile("\"tag\"\\s*:\\s*\"socks-in\"").matcher(json);
        if (!t.find()) throw new IllegalArgumentException("no socks-in inbound");
        int tag = t.start();
        int depth = 0;
        int start = tag;
        while (start > 0) {
            char c = json.charAt(--start);
            if (c == '}') depth++;
            if (c == '{' && depth-- == 0) break;
        }
        depth = 0;
        StringBuilder own = new StringBuilder();
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            if (c == '}' && --depth == 0) break;
            if (depth == 1) own.append(c);
        }
        Matcher m = Pattern.compile("\"port\"\\s*:\\s*(\\d+)").matcher(own);
        if (!m.find()) throw new IllegalArgumentException("socks-in has no port");
        return Integer.parseInt(m.group(1));
    }
}
