/*
 * Stand-in for Last.fm's web service, which can't be reached from here. It answers
 * /2.0/?method=artist.getinfo&artist=…&format=json (GET or POST) in Last.fm's shape, an "artist"
 * object whose "image" array holds the picture's URL in each size, from the artist-to-picture table
 * it is given, and serves those pictures under /art/; an unknown artist gets an error object.
 * By hand: java -cp target/classes standin.LastFmServer PORT ARTIST=PICTURE_FILE...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LastFmServer implements AutoCloseable {
    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private final HttpServer server;
    private final List<String> artists;
    private final List<String> pictures;

    public LastFmServer(int port, Map<String, String> pictureOfArtist) throws IOException {
        artists = new ArrayList<>(pictureOfArtist.keySet());
        pictures = new ArrayList<>(pictureOfArtist.values());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", this::artistInfo);
        server.createContext("/art/", this::picture);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/";
    }

    private void artistInfo(HttpExchange exchange) throws IOException {
        String artist = null;
        boolean getInfo = false;
        // Any api_key or other parameter is ignored here, while Last.fm's service rejects a
        // request that lacks a valid api_key.
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("artist"))
                artist = URLDecoder.decode(kv[1], "UTF-8");
            getInfo |= pair.equals("method=artist.getinfo");
        }
        int i = artists.indexOf(artist);
        String json;
        // Any method other than artist.getinfo gets this artist-not-found error here, whereas
        // Last.fm answers an unknown method with its own invalid-method error.
        if (!getInfo || i < 0) {
            json = "{\"error\":6,\"message\":\"The artist you supplied could not be found\"}";
        } else {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/art/" + i;
            StringBuilder images = new StringBuilder();
            for (String size : SIZES)
                images.append(images.length() == 0 ? "" : ",").append("{\"#text\":\"").append(url).append("\",\"size\":\"").append(size).append("\"}");
            // The artist object here holds only a name and images, while Last.fm's also carries
            // fields such as its page url, stats and biography.
            json = "{\"artist\":{\"name\":\"" + artist.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"image\":[" + images + "]}}";
        }
        send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange exchange) throws IOException {
        int i = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
        send(exchange, "image/png", Files.readAllBytes(Paths.get(pictures.get(i))));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> table = new java.util.LinkedHashMap<>();
        for (int i = 1; i < args.length; i++)
            table.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        System.out.println("Last.fm on " + new LastFmServer(Integer.parseInt(args[0]), table).getUrl());
    }
}
