// Stands in for the network between the phone and the outside: a SOCKS5 server (no-auth CONNECT
// by IPv4 or domain name, what the JVM's SOCKS client sends) on 127.0.0.1. With the JVM properties
// socksProxyHost=127.0.0.1 / socksProxyPort every TCP connection of the app lands here and is
// served in this process; nothing is ever connected onward:
//   192.168.1.254:80          -> the device's HTTP front (Device)
//   192.168.1.254:3333        -> the device's status push channel (Device)
//   www.update-server.example:80, 203.0.113.10:80 -> the update-server replacement (UpdateServer)
//   anything else, the licence server (license-server.example) included -> refused.
// The licence stand-in is this refusal: the licence host can never be reached, so the app's
// licence check can never pass; no key or setting changes that.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public final class SocksFront {
    interface Conn { void serve(Socket s) throws IOException; }

    SocksFront(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> handle(s), "standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { return; }
            }
        }, "standin-socks");
        t.setDaemon(true);
        t.start();
    }

    static Conn route(String host, int port) {
        if (host.equals("192.168.1.254") && !StandIns.device().isSwitchedOn()) return null; // no camera on this network
        if (host.equals("192.168.1.254") && port == 80) return s -> Http.serve(s, r -> StandIns.device().handle(r)); // per request: kept-alive connections reach the current device
        if (host.equals("192.168.1.254") && port == 3333) return s -> StandIns.device().pushChannel(s);
        if ((host.equalsIgnoreCase("www.update-server.example") || host.equals("203.0.113.10")) && port == 80)
            return s -> Http.serve(s, StandIns.updateServer()::handle);
        return null; // the licence server and every other host: refused
    }

    private static void handle(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream()); // unbuffered: what follows belongs to the served connection
            OutputStream out = s.getOutputStream();
            if (in.read() != 5) { s.close(); return; }
            // A SOCKS5 server answers 0xFF when the client offers no method it accepts; this one
            // always picks no-auth without reading the offer.
            in.readNBytes(in.readUnsignedByte()); // the offered methods: no-auth is taken
            out.write(new byte[]{5, 0});
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) host = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            else if (atyp == 3) host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
            else { s.close(); return; }
            int port = in.readUnsignedShort();
            Conn conn = cmd == 1 ? route(host, port) : null;
            int rep = cmd != 1 ? 7 : conn == null ? 2 : 0; // 2 = not allowed by ruleset
            out.write(new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            if (conn == null) s.close();
            else conn.serve(s);
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
