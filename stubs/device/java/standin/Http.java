// Stands in for the web servers of the dash camera and of the update server: a minimal HTTP/1.1
// server loop over one connection handed over by SocksFront (keep-alive, Content-Length or chunked
// request bodies, Range on files). No real socket is ever opened to the outside.
package standin;

import java.io.*;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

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
        long from, length;
        final Map<String, String> headers = new LinkedHashMap<>();
        Runnable after; // run once the reply has been written
    }

    static Reply status(int code) { Reply r = new Reply(); r.code = code; r.body = ("" + code).getBytes(); return r; }

    static Reply bytes(String type, byte[] b) { Reply r = new Reply(); r.type = type; r.body = b; return r; }

    static Reply text(String type, String s) { return bytes(type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    /** A file, whole or the part a "Range: bytes=a-b" header asks for. */
    static Reply file(File f, String type, String range) {
        Reply r = new Reply();
        r.type = type; r.file = f; long n = f.length(); r.length = n;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] p = range.substring(6).trim().split("-", -1);
            try {
                long a, b;
                if (p[0].isEmpty()) { a = Math.max(0, n - Long.parseLong(p[1])); b = n - 1; }
                else { a = Long.parseLong(p[0]); b = p[1].isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(p[1])); }
                if (a >= n || b < a) { Reply e = status(416); e.headers.put("Content-Range", "bytes */" + n); return e; }
                r.code = 206; r.from = a; r.length = b - a + 1;
                r.headers.put("Content-Range", "bytes " + a + "-" + b + "/" + n);
            } catch (NumberFormatException ignored) { }
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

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
                String target = p[1].replaceFirst("^[a-zA-Z]+://[^/?]*", "");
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
                if ("100-continue".equalsIgnoreCase(r.header("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
                r.body = body(in, r);
                Reply rep;
                try { rep = h.handle(r); } catch (Exception e) { rep = status(500); }
                boolean close = "close".equalsIgnoreCase(r.header("connection")) || p[2].equals("HTTP/1.0");
                long len = rep.file != null ? rep.length : rep.body.length;
                StringBuilder hd = new StringBuilder("HTTP/1.1 " + rep.code + (rep.code < 300 ? " OK" : " Error") + "\r\n");
                hd.append("Content-Type: ").append(rep.type).append("\r\nContent-Length: ").append(len).append("\r\n");
                rep.headers.forEach((k, v) -> hd.append(k).append(": ").append(v).append("\r\n"));
                hd.append(close ? "Connection: close\r\n\r\n" : "Connection: keep-alive\r\n\r\n");
                out.write(hd.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!r.method.equals("HEAD")) {
                    if (rep.file == null) out.write(rep.body);
                    else try (InputStream f = new FileInputStream(rep.file)) {
                        f.skipNBytes(rep.from);
                        byte[] buf = new byte[8192];
                        for (long left = rep.length; left > 0; ) {
                            int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                            if (n < 0) break;
                            out.write(buf, 0, n); left -= n;
                        }
                    }
                }
                out.flush();
                if (rep.after != null) rep.after.run();
                if (close) return;
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static byte[] body(InputStream in, Req r) throws IOException {
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String l; (l = readLine(in)) != null; ) {
                int n = Integer.parseInt(l.split(";")[0].trim(), 16);
                if (n == 0) { while ((l = readLine(in)) != null && !l.isEmpty()) { } break; }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String cl = r.header("content-length");
        return cl == null ? new byte[0] : in.readNBytes(Integer.parseInt(cl.trim()));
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
