// Stands in for the update server (www.update-server.example and 203.0.113.10, port 80):
// answers /api/index/updateAndroid and /api/index/updateFirmware with the catalogue JSON the test
// or run sets, and serves the files the catalogue's app_path URLs name with the bytes it is given.
// It holds no names or versions of its own; unset paths answer 404.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateServer {
    public static final String APP = "/api/index/updateAndroid", FIRMWARE = "/api/index/updateFirmware";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public void setAppCatalogue(String json) { putFile(APP, json.getBytes(StandardCharsets.UTF_8)); }
    public void setFirmwareCatalogue(String json) { putFile(FIRMWARE, json.getBytes(StandardCharsets.UTF_8)); }
    /** Serves bytes at a URL path, e.g. the path of a catalogue entry's app_path. */
    public void putFile(String path, byte[] bytes) { files.put(path, bytes); }
    /** "host/path" of every request received, in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    void clear() { files.clear(); requests.clear(); }

    Http.Reply handle(Http.Req r) {
        requests.add(r.header("host") + r.path);
        byte[] b = files.get(r.path);
        if (b == null) return Http.status(404);
        boolean api = r.path.equals(APP) || r.path.equals(FIRMWARE);
        return api ? Http.bytes("application/json; charset=UTF-8", b) : Http.bytes("application/octet-stream", b);
    }
}
