/*
 * Stand-in for WallpUp's PHP backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's calls from its own catalogue (catalogue.txt beside this file) and serves each
 * wallpaper as a plain-colour JPEG that it makes itself. Likes raised through update_lite.php are
 * kept while it runs.
 *
 * Run: java -cp stubs/backend stubs/backend/stub/WallpaperServer.java PORT [BUNDLE]
 * BUNDLE is the version it offers in start_app.php (25, this build's, by default; above 25 the app
 * asks to update).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class WallpaperServer {

    static final int PAGE_SIZE = 20;
    static final int TOP_SIZE = 5;

    static class Wallpaper {
        final String category;
        final int id;
        final int rgb;
        int likes;

        Wallpaper(String category, int id, int likes, int rgb) {
            this.category = category;
            this.id = id;
            this.likes = likes;
            this.rgb = rgb;
        }
    }

    private final HttpServer http;
    private final int bundle;
    private final List<Wallpaper> wallpapers = new ArrayList<>();
    private String updateUrl = "";
    private String updateMessage = "";

    private WallpaperServer(int port, int bundle) throws IOException {
        this.bundle = bundle;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WallpaperServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split(" ", 3);
                if (f[0].equals("update")) {
                    updateUrl = f[1];
                    updateMessage = f[2];
                } else {
                    String[] w = line.split(" ");
                    wallpapers.add(new Wallpaper(w[0], Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                            Integer.parseInt(w[3], 16)));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static WallpaperServer start(int port, int bundle) throws IOException {
        WallpaperServer server = new WallpaperServer(port, bundle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                image(exchange, path.substring("/img/".length()));
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = answer(path.substring(path.lastIndexOf('/') + 1), form);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(String endpoint, Map<String, String> form) {
        String category = form.getOrDefault("t", "");
        switch (endpoint) {
            case "start_app.php":
                return "{\"version\":[{\"bundle\":" + bundle + ",\"url\":" + quote(updateUrl)
                        + ",\"mensaje\":" + quote(updateMessage) + "}]," + section(category) + "}";
            case "start_section.php":
                return "{" + section(category) + "}";
            case "load_wallpapers.php":
                return json(page(category, Integer.parseInt(form.getOrDefault("page", "0")),
                        !"ASC".equals(form.get("order"))));
            case "update_lite.php": {
                Wallpaper w = find(category, Integer.parseInt(form.getOrDefault("id", "0")));
                if (w == null) return "{\"updated\":0}";
                w.likes++;
                return "{\"updated\":1}";
            }
            case "read_data_lite.php": {
                Wallpaper w = find(category, Integer.parseInt(form.getOrDefault("id", "0")));
                return w == null ? "[]" : "[{\"likes\":" + w.likes + "}]";
            }
            default:
                return null;
        }
    }

    /** "top" (the most liked), "all" (page 0, newest first) and "total" of a category. */
    private String section(String category) {
        List<Wallpaper> top = of(category).stream()
                .sorted(Comparator.comparingInt((Wallpaper w) -> w.likes).reversed())
                .limit(TOP_SIZE).collect(Collectors.toList());
        return "\"top\":" + json(top) + ",\"all\":" + json(page(category, 0, true))
                + ",\"total\":[{\"total\":" + of(category).size() + "}]";
    }

    private List<Wallpaper> page(String category, int page, boolean newestFirst) {
        Comparator<Wallpaper> byId = Comparator.comparingInt(w -> w.id);
        return of(category).stream().sorted(newestFirst ? byId.reversed() : byId)
                .skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    private List<Wallpaper> of(String category) {
        return wallpapers.stream().filter(w -> w.category.equals(category)).collect(Collectors.toList());
    }

    private Wallpaper find(String category, int id) {
        return of(category).stream().filter(w -> w.id == id).findFirst().orElse(null);
    }

    private String json(List<Wallpaper> list) {
        return list.stream().map(w -> "{\"id\":" + w.id + ",\"url\":" + quote(imageUrl(w)) + ",\"likes\":" + w.likes + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    private String imageUrl(Wallpaper w) {
        return "http://127.0.0.1:" + port() + "/img/" + w.category + "_" + w.id + ".jpg";
    }

    /** A 270x480 JPEG of the wallpaper's colour. */
    private void image(HttpExchange exchange, String name) throws IOException {
        Wallpaper found = null;
        synchronized (this) {
            for (Wallpaper w : wallpapers) {
                if (name.equals(w.category + "_" + w.id + ".jpg")) found = w;
            }
        }
        if (found == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        BufferedImage image = new BufferedImage(270, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(found.rgb));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, "image/jpeg", jpeg.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 25);
        System.out.println("WallpUp backend stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
