// Stands in for everything outside the phone, in the test JVM: starts the SOCKS front (once per
// JVM, on 127.0.0.1:<socksProxyPort>), the camera (Device) on a card folder, and the update-server
// replacement; makeCard writes a small card folder. The licence server is never served (SocksFront
// refuses it). It refuses to start unless socksProxyHost=127.0.0.1, so no run can reach a real host.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class StandIns {
    private static SocksFront front;
    private static volatile Device device;
    private static final UpdateServer update = new UpdateServer();

    private StandIns() { }

    /** Starts the SOCKS front if needed and gives the device a fresh state on cardDir. */
    public static synchronized void start(File cardDir) {
        if (!"127.0.0.1".equals(System.getProperty("socksProxyHost")))
            throw new IllegalStateException("socksProxyHost must be 127.0.0.1: every connection must go to the stand-ins");
        if (front == null) {
            try { front = new SocksFront(Integer.parseInt(System.getProperty("socksProxyPort", "10800"))); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        if (device != null) device.close();
        device = new Device(cardDir);
        update.clear();
    }

    public static Device device() {
        if (device == null) throw new IllegalStateException("StandIns.start was not called");
        return device;
    }

    public static UpdateServer updateServer() { return update; }

    /**
     * Writes a small card into dir and returns dir: CARDV/MOVIE with 4 videos, CARDV/MOVIE/RO and
     * CARDV/RO with one locked video each, CARDV/PHOTO with 3 JPEGs. Names are the recording time
     * (UTC wall time) as yyyyMMddHHmmss_NNNN.MOV/.JPG, from 27 hours to 10 minutes before now.
     */
    public static File makeCard(File dir) {
        Object[][] files = { // folder, minutes before now, extension
                {"CARDV/RO", 27 * 60, "MOV"}, {"CARDV/MOVIE", 26 * 60, "MOV"}, {"CARDV/PHOTO", 25 * 60, "JPG"},
                {"CARDV/MOVIE", 180, "MOV"}, {"CARDV/MOVIE/RO", 120, "MOV"}, {"CARDV/MOVIE", 50, "MOV"},
                {"CARDV/PHOTO", 40, "JPG"}, {"CARDV/MOVIE", 20, "MOV"}, {"CARDV/PHOTO", 10, "JPG"}};
        long now = System.currentTimeMillis() / 1000 * 1000;
        try {
            for (String d : Device.FOLDERS) new File(dir, d).mkdirs();
            for (int i = 0; i < files.length; i++) {
                long t = now - (int) files[i][1] * 60_000L;
                String name = Device.fmt("yyyyMMddHHmmss").format(t) + String.format("_%04d.", i + 1) + files[i][2];
                File f = new File(dir, files[i][0] + "/" + name);
                Files.write(f.toPath(), files[i][2].equals("JPG") ? Device.jpeg(160, 120, name) : Device.fill(name, 3000 + 500 * i));
                f.setLastModified(t);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return dir;
    }
}
