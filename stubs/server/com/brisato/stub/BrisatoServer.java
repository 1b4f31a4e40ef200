/*
 * Stand-in for the SDK's push / statistics / key-map server (the hosts NetUrls names), for runs and
 * tests on this machine. Start: java stubs/server/com/brisato/stub/BrisatoServer.java <port> <dataDir>
 * (port 0 picks a free one), then point the SDK at it with the config key server_host=http://127.0.0.1:<port>/
 * (BrisatoConfig.serverHost). Everything it answers comes from dataDir; every request is recorded.
 *
 * dataDir holds:
 *   messages/<id>.json  one push message each, the object BrisatoControllerService.parsePushMessages
 *                       reads (id, type, title, content, url, packagename, version, imgid, bigimgid,
 *                       fullcontent, md5imgid, md5bigimgid, md5filename, expiretime, resupdate) plus
 *                       "time": when it was published (ms); "{server}" in it becomes this server's url
 *   img/<id>.png, bigimg/<id>.png   push images by id
 *   apk/<name>          APKs (Range requests answered with 206); apk/brisato.apk for the driver app
 *   keymap.xml          controller key map; its time="..." attribute is the key-map time
 *   countid.txt         first count id handed out
 * Paths (under PushPortal/ or Platform/, as NetUrls builds them):
 *   checkpushmessage      -> server time: the newest message time
 *   getpushmessage        -> {"msgCount":n,"msgList":[messages published after msgtimestamp]}
 *   getpushimg?imgid=, getpushbigimg?imgid=, apk/<name>, findPlatformApkURL -> the files
 *   getCountId            -> a new count id, the same one again for the same uuid
 *   addOperationRecord    -> stores the record; answers how many it holds for that gid
 *   app/loadControllerKeyMap -> keymap.xml; app/CheckControllerKeyMapUpdateTimeAction -> {"controllerKeyMapTime":t}
 */
package com.brisato.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrisatoServer {
    private static final Pattern TIME = Pattern.compile("\"time\"\\s*:\\s*(\\d+)");
    private static final Pattern KEYMAP_TIME = Pattern.compile("<keymap[^>]*\\stime=\"(\\d+)\"");

    private final File data;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, Long> countIds = new HashMap<>();
    private HttpServer server;
    private boolean verbose;

    public BrisatoServer(File dataDir) {
        this.data = dataDir;
    }

    public static void main(String[] args) throws IOException {
        BrisatoServer s = new BrisatoServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
        s.verbose = true;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BrisatoServer on " + s.url() + " serving " + s.data);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base url, ending with "/", as BrisatoConfig.serverHost takes it. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The params of every request received whose path ends with pathEnd ("path" holds the path). */
    public synchronized List<Map<String, String>> requests(String pathEnd) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : requests) {
            if (r.get("path").endsWith(pathEnd)) list.add(r);
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equals(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        params.put("path", path);
        synchronized (this) {
            requests.add(params);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + params);
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            switch (name) {
                case "checkpushmessage":
                    text(ex, 200, String.valueOf(newestTime()));
                    break;
                case "getpushmessage":
                    text(ex, 200, messagesAfter(Long.parseLong(params.getOrDefault("msgtimestamp", "0"))));
                    break;
                case "getpushimg":
                    file(ex, new File(data, "img/" + Long.parseLong(params.get("imgid")) + ".png"));
                    break;
                case "getpushbigimg":
                    file(ex, new File(data, "bigimg/" + Long.parseLong(params.get("imgid")) + ".png"));
                    break;
                case "findPlatformApkURL":
                    file(ex, new File(data, "apk/brisato.apk"));
                    break;
                case "getCountId":
                    text(ex, 200, String.valueOf(countId(params.get("uuid"))));
                    break;
                case "addOperationRecord":
                    text(ex, 200, String.valueOf(records(params.get("gid"))));
                    break;
                case "loadControllerKeyMap":
                    file(ex, new File(data, "keymap.xml"));
                    break;
                case "CheckControllerKeyMapUpdateTimeAction":
                    text(ex, 200, "{\"controllerKeyMapTime\":" + keymapTime() + "}");
                    break;
                default:
                    if (path.contains("/apk/") && !name.contains("..")) {
                        file(ex, new File(data, "apk/" + name));
                    } else {
                        text(ex, 404, "not found: " + path);
                    }
            }
        } catch (Exception e) {
            text(ex, 500, "server error: " + e);
        }
    }

    private File[] messageFiles() {
        File[] files = new File(data, "messages").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static long timeOf(String json) {
        Matcher m = TIME.matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private long newestTime() throws IOException {
        long newest = 0;
        for (File f : messageFiles()) newest = Math.max(newest, timeOf(read(f)));
        return newest;
    }

    private String messagesAfter(long since) throws IOException {
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (File f : messageFiles()) {
            String json = read(f).trim();
            if (timeOf(json) <= since) continue;
            if (count++ > 0) list.append(',');
            list.append(json.replace("{server}", url().substring(0, url().length() - 1)));
        }
        return "{\"msgCount\":" + count + ",\"msgList\":[" + list + "]}";
    }

    private synchronized long countId(String uuid) throws IOException {
        Long id = countIds.get(uuid);
        if (id == null) {
            id = Long.parseLong(read(new File(data, "countid.txt")).trim()) + countIds.size();
            countIds.put(uuid, id);
        }
        return id;
    }

    private synchronized int records(String gid) {
        int n = 0;
        for (Map<String, String> r : requests) {
            if (r.get("path").endsWith("addOperationRecord") && String.valueOf(gid).equals(r.get("gid"))) n++;
        }
        return n;
    }

    private long keymapTime() throws IOException {
        Matcher m = KEYMAP_TIME.matcher(read(new File(data, "keymap.xml")));
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, bytes, 0, bytes.length);
    }

    /** Sends the file, or the part a "Range: bytes=a-b" header asks for (b past the end means to the end). */
    private static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            text(ex, 404, "no file " + f.getName());
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, bytes, 0, bytes.length);
            return;
        }
        String[] ends = range.substring(6).split("-", 2);
        int start = Integer.parseInt(ends[0].trim());
        int end = ends.length > 1 && !ends[1].trim().isEmpty() ? Integer.parseInt(ends[1].trim()) : bytes.length - 1;
        end = Math.min(end, bytes.length - 1);
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, new byte[0], 0, 0);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        send(ex, 206, bytes, start, end - start + 1);
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, int offset, int length) throws IOException {
        try {
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
            if (length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(bytes, offset, length);
                os.close();
            }
        } catch (IOException e) {
            // the client went away (e.g. it only wanted the length)
        } finally {
            ex.close();
        }
    }
}
