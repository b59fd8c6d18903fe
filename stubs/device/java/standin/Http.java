// Stands in for the web servers of the dash camera and of the update server: a minimal HTTP/1.1
// server loop over one connection handed over by SocksFront (keep-alive, Content-Length request
// bodies). No real socket is ever opened to the outside.
package standin;

import java.io.*;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Serves one socket at a time: it reads requests in turn, splits the request line into a path and
 * decoded query pairs, stores headers lower-cased, and reads a body only when Content-Length is
 * given. Each request goes to the handler, and any exception from it becomes a 500 reply. The code
 * then writes the headers and either the body or the file, flushes, and only after that runs the
 * reply's after hook. The loop ends on Connection: close, on HTTP/1.0, on a request line with
 * fewer than three parts, or on an I/O error.
 */
final class Http {
    interface Handler { Reply handle(Req r) throws IOException; }

    static final class Req {
        String method, path;
        final Map<String, String> query = new LinkedHashMap<>(), headers = new HashMap<>();
        byte[] body = new byte[0];
        String header(String n) { return headers.get(n.toLowerCase(Locale.ROOT)); }
    }

    static final class Reply {
        int code = 200;
        String type = "text/plain";
        byte[] body = new byte[0];
        File file;
        Runnable after; // run once the reply has been written
    }

    static Reply status(int code) { Reply r = new Reply(); r.code = code; r.body = ("" + code).getBytes(); return r; }

    static Reply bytes(String type, byte[] b) { Reply r = new Reply(); r.type = type; r.body = b; return r; }

    static Reply text(String type, String s) { return bytes(type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Reply file(File f, String type) { Reply r = new Reply(); r.type = type; r.file = f; return r; }

    static void serve(Socket s, Handler h) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] p = line.split(" ");
                if (p.length < 3) return;
                Req r = new Req();
                r.method = p[0];
                String target = p[1];
                int q = target.indexOf('?');
                r.path = decode(q < 0 ? target : target.substring(0, q));
                if (r.path.isEmpty()) r.path = "/";
                if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
                    int e = kv.indexOf('=');
                    if (!kv.isEmpty()) r.query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
                }
                for (String hl; (hl = readLine(in)) != null && !hl.isEmpty(); ) {
                    int c = hl.indexOf(':');
                    if (c > 0) r.headers.put(hl.substring(0, c).trim().toLowerCase(Locale.ROOT), hl.substring(c + 1).trim());
                }
                String cl = r.header("content-length");
                if (cl != null) r.body = in.readNBytes(Integer.parseInt(cl.trim()));
                Reply rep;
                try { rep = h.handle(r); } catch (Exception e) { rep = status(500); }
                boolean close = "close".equalsIgnoreCase(r.header("connection")) || p[2].equals("HTTP/1.0");
                long len = rep.file != null ? rep.file.length() : rep.body.length;
                StringBuilder hd = new StringBuilder("HTTP/1.1 " + rep.code + (rep.code < 300 ? " OK" : " Error") + "\r\n");
                hd.append("Content-Type: ").append(rep.type).append("\r\nContent-Length: ").append(len).append("\r\n");
                hd.append(close ? "Connection: close\r\n\r\n" : "Connection: keep-alive\r\n\r\n");
                out.write(hd.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (rep.file == null) out.write(rep.body);
                else Files.copy(rep.file.toPath(), out);
                out.flush();
                if (rep.after != null) rep.after.run();
                if (close) return;
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** The first file part of a multipart/form-data body: {file name, bytes}, or null. */
    static Object[] filePart(Req r) {
        String ct = r.header("content-type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) return null;
        String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String s = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte
        int i = s.indexOf("filename=\"");
        if (i < 0) return null;
        String name = s.substring(i + 10, s.indexOf('"', i + 10));
        int start = s.indexOf("\r\n\r\n", i) + 4, end = s.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return null;
        return new Object[]{name, Arrays.copyOfRange(r.body, start, end)};
    }
}
