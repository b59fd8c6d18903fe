// Stands in for the dash camera (the DVR at 192.168.1.254): its HTTP commands
// (/?custom=1&cmd=NNNN[&par=N|&str=S] answered as <Function><Cmd/><Status/>[<Value/>|<String/>]),
// the files of its card under /CARDV (with thumbnails on ?custom=1&cmd=4001), the firmware upload
// (multipart POST to /) and the status pushes on TCP port 3333. Every answer is computed from the
// state kept here and from the card folder (CARDV/MOVIE, CARDV/MOVIE/RO, CARDV/RO, CARDV/PHOTO).
// The device clock is kept as wall time in UTC; file names start with that wall time as
// yyyyMMddHHmmss (e.g. 20261212101500_0001.MOV), the form the app's name parsers read.
package standin;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Computes every answer from state held in memory and from the files in the card folder, with each
 * HTTP command rendered as an XML Function or LIST reply. Status codes such as 9 and 10 for
 * recording, or 4 and 5 for audio, are queued in pending while a command runs. They go to the push
 * listeners only through the reply's after hook, so they arrive once the HTTP answer has been
 * written. HTTP handling and the getters hold the object's lock, while the listener list has its
 * own lock. The clock is the system time plus an offset that commands 3005 and 3006 set, formatted
 * in UTC.
 */
public final class Device {
    public static final int PHOTO = 0, VIDEO = 1, PLAYBACK = 2;
    static final int FAIL = -1, UNKNOWN = -256;
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static final String[] FOLDERS = {"CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/RO", "CARDV/PHOTO"};
    // settings read together by cmd 3014: cmd, highest value, default
    private static final int[][] SETTINGS = {{2002, 1, 0}, {2003, 3, 3}, {2004, 1, 1}, {2007, 1, 1}, {2011, 3, 2}, {8016, 1, 1}};

    private final File card;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> listeners = new ArrayList<>();
    private final Map<Integer, Integer> settings = new HashMap<>();
    private final List<Integer> pending = new ArrayList<>();
    private final Set<Integer> refused = new HashSet<>();
    private boolean cardPresent = true, recording;
    private long recStartReal, recStartWall, clockOffset, capacity = 8L << 30;
    private int mode = VIDEO, view;
    private String password = "12345678", firmware = "1.0.0";
    private File upload;
    private volatile boolean on = true;

    public Device(File cardDir) {
        card = cardDir;
        for (int[] s : SETTINGS) settings.put(s[0], s[2]);
    }

    // ---- state, for tests ----
    public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }
    public File card() { return card; }
    public synchronized boolean isRecording() { return recording; }
    public synchronized int mode() { return mode; }
    public synchronized boolean audio() { return settings.get(2007) == 1; }
    public synchronized int setting(int cmd) { return settings.getOrDefault(cmd, -1); }
    public synchronized int cameraView() { return view; }
    public synchronized String password() { return password; }
    public synchronized String firmwareVersion() { return firmware; }
    public synchronized void setFirmwareVersion(String v) { firmware = v; }
    public synchronized void setCardPresent(boolean present) { cardPresent = present; }
    public synchronized void setCapacity(long bytes) { capacity = bytes; }
    /** While on, cmd is answered with a failing Status and changes nothing (a camera that refuses it). */
    public synchronized void refuse(int cmd, boolean on) { if (on) refused.add(cmd); else refused.remove(cmd); }
    /** The user changes a setting (cmd 2002..8016) in the camera's own menu. */
    public synchronized void setOnCamera(int cmd, int value) { set(cmd, value); }
    /** A switched-off camera answers nothing: SocksFront refuses new connections, open ones fail. */
    public boolean isSwitchedOn() { return on; }
    public void switchOn(boolean on) { this.on = on; }
    /** The camera has been recording for seconds already (it starts recording on power-up). */
    public synchronized void recordingFor(long seconds) {
        recording = true;
        recStartReal = System.currentTimeMillis() - seconds * 1000;
        recStartWall = clock() - seconds * 1000;
    }
    public synchronized long clock() { return System.currentTimeMillis() + clockOffset; }
    public int pushListeners() { synchronized (listeners) { return listeners.size(); } }

    /** Every file of the card, oldest first (by the time in its name, else its modification time). */
    public synchronized List<File> files() {
        List<File> l = new ArrayList<>();
        if (cardPresent) for (String d : FOLDERS) {
            File[] fs = new File(card, d).listFiles(File::isFile);
            if (fs != null) l.addAll(Arrays.asList(fs));
        }
        l.sort(Comparator.comparingLong(Device::time).thenComparing(File::getName));
        return l;
    }

    // ---- push channel (TCP 3333) ----
    void pushChannel(Socket s) throws IOException {
        synchronized (listeners) { listeners.add(s); }
        try (s) { InputStream in = s.getInputStream(); while (in.read() >= 0) { } }
        finally { synchronized (listeners) { listeners.remove(s); } }
    }

    /** Writes one status message (4 lines, as the app reads 4 lines per message) to every listener. */
    public void push(int status) {
        byte[] msg = (HEAD + "<Function>\n<Status>" + status + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
        synchronized (listeners) {
            for (Iterator<Socket> it = listeners.iterator(); it.hasNext(); ) {
                Socket s = it.next();
                try { s.getOutputStream().write(msg); s.getOutputStream().flush(); }
                catch (IOException e) { it.remove(); try { s.close(); } catch (IOException ignored) { } }
            }
        }
    }

    void close() {
        synchronized (listeners) {
            for (Socket s : listeners) try { s.close(); } catch (IOException ignored) { }
            listeners.clear();
        }
    }

    // ---- HTTP front ----
    synchronized Http.Reply handle(Http.Req r) throws IOException {
        if (!on) throw new IOException("switched off");
        String cmd = r.query.get("cmd"), par = r.query.get("par"), str = r.query.get("str");
        if (r.method.equals("POST")) return upload(r);
        if (r.path.startsWith("/CARDV/")) {
            File f = resolve(r.path);
            if (f == null || !f.isFile()) return Http.status(404);
            if ("4001".equals(cmd)) { commands.add("4001&path=" + r.path); return Http.bytes("image/jpeg", jpeg(64, 48, f.getName())); }
            return Http.file(f, type(f.getName()));
        }
        if (cmd == null || !r.path.equals("/")) return Http.status(404);
        commands.add(cmd + (par != null ? "&par=" + par : "") + (str != null ? "&str=" + str : ""));
        int c, p;
        try { c = Integer.parseInt(cmd); } catch (NumberFormatException e) { return xml(fn(0, UNKNOWN, "")); }
        try { p = par == null ? -1 : Integer.parseInt(par); } catch (NumberFormatException e) { p = -1; }
        if (refused.contains(c)) return xml(fn(c, FAIL, ""));
        String extra = "";
        int st = 0;
        switch (c) {
            case 2001: st = p == 1 ? startRec() : p == 0 ? stopRec() : FAIL; break;
            case 2002: case 2003: case 2004: case 2007: case 2011: case 8016: st = set(c, p); break;
            case 2016: extra = value(recording ? (System.currentTimeMillis() - recStartReal) / 1000 : 0); break;
            case 2017: st = takePhoto(); break;
            case 2019: return xml(HEAD + "<LIST>\n<MovieLiveViewLink>rtsp://192.168.1.254/xxxx.mov</MovieLiveViewLink>\n"
                    + "<PhotoLiveViewLink>http://192.168.1.254:8192</PhotoLiveViewLink>\n</LIST>");
            case 3001:
                if (p < PHOTO || p > PLAYBACK) st = FAIL;
                else { if (p != VIDEO) stopRec(); mode = p; }
                break;
            case 3004: if (str != null && str.matches("[A-Za-z0-9]{8,15}")) password = str; else st = FAIL; break;
            case 3005: st = setClock(str, "\\d{4}-\\d{2}-\\d{2}", true); break;
            case 3006: st = setClock(str, "\\d{2}:\\d{2}:\\d{2}", false); break;
            case 3010: st = format(); break;
            case 3011:
                stopRec();
                for (int[] s : SETTINGS) set(s[0], s[2]);
                mode = VIDEO; view = 0;
                break;
            case 3012: extra = "<String>" + esc(firmware) + "</String>\n"; break;
            case 3013: st = flash(); break;
            case 3014:
                StringBuilder b = new StringBuilder(HEAD + "<Function>\n");
                for (int[] s : SETTINGS) b.append("<Cmd>").append(s[0]).append("</Cmd>\n<Status>").append(settings.get(s[0])).append("</Status>\n");
                return xml(b.append("</Function>").toString());
            case 3015: return cardPresent ? xml(listing(Long.MIN_VALUE, Long.MAX_VALUE)) : xml(fn(c, FAIL, ""));
            case 8013:
                String[] range = str == null ? new String[0] : str.split("-");
                try {
                    if (cardPresent && range.length >= 2) return xml(listing(Long.parseLong(range[0]) * 1000, Long.parseLong(range[1]) * 1000 + 999));
                } catch (NumberFormatException ignored) { }
                st = FAIL;
                break;
            case 3016: if (mode != PLAYBACK) st = -22; break; // the file browser's check: -22 outside playback mode
            case 3035: case 3036: case 8014: break; // session, app in background, entering settings
            case 3017: if (cardPresent) extra = value(Math.max(0, capacity - used())); else st = FAIL; break;
            case 8012: if (cardPresent) extra = value(capacity); else st = FAIL; break;
            case 3024: extra = value(cardPresent ? 1 : 0); break;
            case 3028: if (p >= 0 && p <= 3) view = p; else st = FAIL; break;
            case 4003: st = delete(resolve(str)); break;
            case 8011: st = lock(resolve(str)); break;
            case 8004: if (upload != null) upload.delete(); upload = null; break;
            default: st = UNKNOWN;
        }
        return xml(fn(c, st, extra));
    }

    private Http.Reply xml(String s) {
        Http.Reply r = Http.text("text/xml", s);
        if (!pending.isEmpty()) { List<Integer> p = new ArrayList<>(pending); r.after = () -> p.forEach(this::push); }
        pending.clear();
        return r;
    }

    private static String fn(int cmd, int st, String extra) {
        return HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + st + "</Status>\n" + extra + "</Function>";
    }

    private static String value(long v) { return "<Value>" + v + "</Value>\n"; }

    private int set(int c, int p) {
        for (int[] s : SETTINGS) if (s[0] == c) {
            if (p < 0 || p > s[1]) return FAIL;
            if (c == 2007 && settings.get(c) != p) pending.add(p == 1 ? 4 : 5);
            settings.put(c, p);
            return 0;
        }
        return FAIL;
    }

    private int startRec() {
        if (!cardPresent || mode != VIDEO) return FAIL;
        if (!recording) { recording = true; recStartReal = System.currentTimeMillis(); recStartWall = clock(); pending.add(9); }
        return 0;
    }

    /** Stops recording; the recorded clip appears in CARDV/MOVIE named by its start time. */
    private int stopRec() throws IOException {
        if (!recording) return 0;
        recording = false;
        pending.add(10);
        if (cardPresent) {
            File f = newFile("CARDV/MOVIE", recStartWall, "MOV");
            Files.write(f.toPath(), fill(f.getName(), 4096));
            f.setLastModified(recStartWall);
        }
        return 0;
    }

    private int takePhoto() throws IOException {
        if (!cardPresent || mode == PLAYBACK) return FAIL;
        File f = newFile("CARDV/PHOTO", clock(), "JPG");
        Files.write(f.toPath(), jpeg(160, 120, f.getName()));
        return 0;
    }

    private File newFile(String dir, long wall, String ext) {
        File d = new File(card, dir);
        d.mkdirs();
        String base = fmt("yyyyMMddHHmmss").format(new Date(wall));
        File f;
        for (int n = 1; (f = new File(d, String.format("%s_%04d.%s", base, n, ext))).exists(); n++) { }
        return f;
    }

    private int setClock(String s, String pattern, boolean date) {
        if (s == null || !s.matches(pattern)) return FAIL;
        SimpleDateFormat f = fmt("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        String cur = f.format(new Date(clock()));
        try { clockOffset = f.parse(date ? s + cur.substring(10) : cur.substring(0, 11) + s).getTime() - System.currentTimeMillis(); }
        catch (ParseException e) { return FAIL; }
        return 0;
    }

    private int format() throws IOException {
        if (!cardPresent) return FAIL;
        stopRec();
        for (File f : files()) f.delete();
        return 0;
    }

    private int delete(File f) {
        if (f == null || !f.isFile() || f.getParentFile().getName().equals("RO")) return FAIL; // locked files stay
        return f.delete() ? 0 : FAIL;
    }

    /** Lock moves a video from CARDV/MOVIE into CARDV/MOVIE/RO; unlock moves it from either RO folder back. */
    private int lock(File f) {
        if (f == null || !f.isFile() || f.getName().toUpperCase(Locale.ROOT).contains("JPG")) return FAIL;
        File movie = new File(card, "CARDV/MOVIE");
        File to = f.getParentFile().getName().equals("RO") ? new File(movie, f.getName()) : new File(movie, "RO/" + f.getName());
        to.getParentFile().mkdirs();
        return !to.exists() && f.renameTo(to) ? 0 : FAIL;
    }

    private Http.Reply upload(Http.Req r) throws IOException {
        Object[] part = Http.filePart(r);
        commands.add("upload" + (part == null ? "" : "&file=" + part[0]));
        int st = FAIL;
        if (part != null && cardPresent) {
            upload = new File(card, new File((String) part[0]).getName());
            Files.write(upload.toPath(), (byte[]) part[1]);
            st = 0;
        }
        return xml(fn(0, st, ""));
    }

    /** Applies the uploaded image: its first line (printable ASCII) is the version 3012 reports afterwards. */
    private int flash() throws IOException {
        if (upload == null || !upload.isFile()) return FAIL;
        byte[] b = Files.readAllBytes(upload.toPath());
        int n = 0;
        while (n < b.length && n < 64 && b[n] >= 0x20 && b[n] < 0x7F) n++;
        String v = new String(b, 0, n, StandardCharsets.US_ASCII).trim();
        if (v.isEmpty() || (n < b.length && b[n] != '\n' && b[n] != '\r' && b[n] != 0)) return FAIL;
        stopRec();
        firmware = v;
        upload.delete();
        upload = null;
        return 0;
    }

    private String listing(long from, long to) {
        StringBuilder b = new StringBuilder(HEAD + "<LIST>\n");
        SimpleDateFormat tf = fmt("yyyy/MM/dd HH:mm:ss");
        for (File f : files()) {
            long t = time(f);
            if (t < from || t > to) continue;
            String rel = card.toPath().relativize(f.toPath()).toString().replace('/', '\\');
            b.append("<ALLFile><File>\n<NAME>").append(esc(f.getName())).append("</NAME>\n<FPATH>A:\\").append(esc(rel))
                    .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIME>").append(tf.format(new Date(t))).append("</TIME>\n<ATTR>")
                    .append(f.getParentFile().getName().equals("RO") ? 1 : 0).append("</ATTR></File>\n</ALLFile>\n");
        }
        return b.append("</LIST>").toString();
    }

    private long used() { long n = 0; for (File f : files()) n += f.length(); return n; }

    /** A card path (A:\CARDV\... or /CARDV/...) as a file on the card folder, or null. */
    private File resolve(String p) {
        if (p == null || !cardPresent) return null;
        p = p.replace('\\', '/');
        if (p.startsWith("A:")) p = p.substring(2);
        return p.startsWith("/CARDV/") && !p.contains("..") ? new File(card, p.substring(1)) : null;
    }

    static long time(File f) {
        String n = f.getName();
        if (n.length() >= 14 && n.substring(0, 14).matches("\\d{14}")) {
            try { return fmt("yyyyMMddHHmmss").parse(n.substring(0, 14)).getTime(); } catch (ParseException ignored) { }
        }
        return f.lastModified();
    }

    static SimpleDateFormat fmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String type(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return n.endsWith(".JPG") ? "image/jpeg" : n.endsWith(".MOV") ? "video/quicktime" : "application/octet-stream";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Deterministic filler bytes for a stand-in video. */
    static byte[] fill(String seed, int n) {
        byte[] b = new byte[n];
        new Random(seed.hashCode()).nextBytes(b);
        return b;
    }

    /** A small valid JPEG whose colour follows the name (thumbnails, photos). */
    static byte[] jpeg(int w, int h, String name) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x + y) % 16 < 8 ? rgb : ~rgb & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
