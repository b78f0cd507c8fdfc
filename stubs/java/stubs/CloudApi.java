// Stand-in for the provider's cloud API (the hosts of R.string.server_address_old and
// server_address_new) and its update server (the host of DownloadInterface's apk_path), not
// the real thing: a small HTTP server on 127.0.0.1:18080, the HTTP proxy every test uses, so
// requests arrive as "GET http://203.0.113.10/Cmds/... HTTP/1.1". Its state (boxes, bindings,
// servers, the newest version) comes from stubs/cloud.properties; the format is described there.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudApi {
    public static final String UPDATE_PATH = "/zebravpn/checkversion";
    private static final Properties data = new Properties();
    private static HttpServer server;

    /**
     * Starts the server once, with the data file loaded. Each Robolectric sandbox loads its own
     * copy of this class, so a copy that finds another one's server on the port takes it over.
     */
    public static synchronized void start() throws IOException {
        Object running = System.getProperties().get("stubs.CloudApi");
        if (running != null && running == server) {
            return;
        }
        if (running != null) {
            ((HttpServer) running).stop(0);
        }
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", CloudApi::handle);
        server.start();
        System.getProperties().put("stubs.CloudApi", server);
    }

    /** Stops it: the API is unreachable until the next start(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.getProperties().remove("stubs.CloudApi");
        }
    }

    /** Throws away all changes: the state is the data file's again. */
    public static synchronized void load() throws IOException {
        data.clear();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/cloud.properties"), "UTF-8")) {
            data.load(in);
        }
    }

    /** Reads or changes one line of the state, e.g. set("verCode", "5"), get("bindings.00-1A-2B-3C-4D-90"). */
    public static synchronized void set(String key, String value) {
        data.setProperty(key, value);
    }

    public static synchronized String get(String key) {
        return data.getProperty(key, "");
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        byte[] body;
        int code = 200;
        if (!host.startsWith("203.0.113.")) {
            body = "ok".getBytes();
        } else if (path.equals(UPDATE_PATH) && new String(ex.getRequestBody().readAllBytes(), "UTF-8").contains("action=checkNewestVersion")) {
            body = ("{\"id\":1,\"verName\":\"" + get("verName") + "\",\"verCode\":" + get("verCode") + "}").getBytes("UTF-8");
        } else if (path.equals("/zebravpn/update_package/zebra.apk")) {
            body = Files.readAllBytes(Paths.get(get("apk")));
        } else if (path.startsWith("/Cmds/")) {
            body = cmd(path.substring(6).split("/"), host.equals("203.0.113.20")).getBytes("UTF-8");
        } else {
            code = 404;
            body = "not found".getBytes();
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String cmd(String[] a, boolean newHost) {
        String mac = a.length > 1 ? a[a.length - 1] : "";
        if (a[0].startsWith("app_") || a[0].equals("device_exist_by_app")) {
            mac = a[1];
        }
        String[] box = data.containsKey("box." + mac) ? get("box." + mac).split(",") : null;
        Set<String> bound = new LinkedHashSet<String>(Arrays.asList(get("bindings." + mac).split(",")));
        bound.remove("");
        String uuid = a.length > 2 ? a[2] : "";
        switch (a[0]) {
        case "getwanip":
            return box == null ? "ret=1" : "ret=0&" + box[0];
        case "get_minivpn_info":
            return box == null ? "ret=1" : "ret=0&" + box[1];
        case "get_zebra_pass":
            return box == null ? "ret=1" : "ret=0&ip=" + box[0] + "&dns=8.8.8.8&password=" + box[1] + "&port=" + box[2]
                    + "&end=" + box[3] + "&time=" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        case "get_desbymac":
            return box == null ? "ret=1" : box[4];
        case "device_exist_by_app":
            return box != null && bound.contains(uuid) ? "ret=0" : "ret=1";
        case "app_bind_bydev":
        case "app_unbind_bydev":
            if (box == null) {
                return "ret=-1";
            }
            int n = bound.size();
            if (a[0].equals("app_unbind_bydev")) {
                bound.remove(uuid);
            } else if (!bound.contains(uuid) && n++ < 5) {
                bound.add(uuid); // a sixth phone is counted in the reply but not kept
            }
            set("bindings." + mac, String.join(",", bound));
            return "ret=" + (a[0].equals("app_unbind_bydev") ? bound.size() : n);
        case "get_bigwhiteSpeed":
        case "get_server_by_App":
            StringBuilder list = new StringBuilder();
            for (String id : new TreeSet<String>(data.stringPropertyNames())) {
                if (!id.startsWith("server.")) {
                    continue;
                }
                String[] s = get(id).split(",");
                id = id.substring(7);
                if (a[0].equals("get_bigwhiteSpeed")) {
                    list.append(newHost ? id : s[0]).append('&').append(s[1]).append('&').append(s[2]).append('\n');
                } else if (a[1].equals(id) || a[1].equals(s[0])) {
                    return "ret=0&ip=" + s[3] + "&password=" + s[4] + "&port=" + s[5];
                }
            }
            return a[0].equals("get_bigwhiteSpeed") ? list.toString() : "ret=1";
        default:
            return "ret=1";
        }
    }
}
