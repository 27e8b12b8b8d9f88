/*
 * Stand-in for the online book-catalogue web service that IsbnSearchTask and ItemSearchTask call.
 * Serves the books of books.txt on 127.0.0.1:
 *   GET <any path>?AccessKey=..&Keywords=..|ISBN=..&Timestamp=..&Signature=..  -> XML item list
 *   GET /cover/<EAN>.png -> solid-colour PNG, GET /book/<EAN> -> detail page
 * Signature = Base64(HmacSHA256(SECRET, "GET\n" + host + "\n" + path + "\n" + query)), where query
 * is every other parameter, sorted by name, as name=value percent-encoded (space as %20) joined
 * by '&'. A wrong key or signature gets 403, a second request within a second 503.
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CatalogueServer {

    /** The same defaults as search_service_access_key and search_service_secret in the app. */
    static final String ACCESS_KEY = "pocketlibrary-key", SECRET = "pocketlibrary-secret";

    private final HttpServer server;
    /** Each book: EAN, title, authors (;), publisher, language, cover colour, description. */
    private final List<String[]> books = new ArrayList<>();
    private long lastRequest;

    private CatalogueServer(int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                CatalogueServer.class.getResourceAsStream("books.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("#") && !line.isEmpty()) books.add(line.split("\\|", -1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CatalogueServer start(int port) throws IOException {
        return new CatalogueServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + server.port() + "/");
    }

    static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    static String sign(String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/cover/") || path.startsWith("/book/")) {
            String[] book = find(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
            if (book == null || (path.startsWith("/cover/") && book[5].isEmpty())) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (path.startsWith("/cover/")) {
                send(exchange, 200, "image/png", png(Integer.parseInt(book[5], 16)));
            } else {
                send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + xml(book[1]) + "</h1><p>"
                        + xml(book[2].replace(";", ", ")) + "</p><p>" + xml(book[6]) + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return;
        }

        Map<String, String> params = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
        }
        String signature = params.remove("Signature");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(p.getKey())).append('=').append(encode(p.getValue()));
        }
        if (!ACCESS_KEY.equals(params.get("AccessKey"))
                || !sign("GET\n" + host + "\n" + path + "\n" + query).equals(signature)) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastRequest < 1000) {
            send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        lastRequest = now;

        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Items>\n");
        String isbn = params.get("ISBN"), keywords = params.get("Keywords");
        for (String[] book : books) {
            // A look-up matches the EAN or its ISBN-10 form, a search every word in title or authors.
            boolean match = isbn != null ? isbn.equalsIgnoreCase(book[0]) || isbn.equalsIgnoreCase(isbn10(book[0]))
                    : keywords != null && !keywords.trim().isEmpty();
            for (String word : isbn == null && match ? keywords.toLowerCase().trim().split("\\s+") : new String[0]) {
                match &= (book[1] + " " + book[2]).toLowerCase().contains(word);
            }
            if (!match) continue;
            out.append("  <Item>\n    <Title>").append(xml(book[1])).append("</Title>\n");
            for (String author : book[2].split(";")) {
                out.append("    <Author>").append(xml(author)).append("</Author>\n");
            }
            out.append("    <Publisher>").append(xml(book[3])).append("</Publisher>\n")
                    .append("    <Language>").append(xml(book[4])).append("</Language>\n")
                    .append("    <EAN>").append(book[0]).append("</EAN>\n")
                    .append("    <Description>").append(xml(book[6])).append("</Description>\n")
                    .append("    <ImageURL>").append(book[5].isEmpty() ? "" : "http://" + host + "/cover/" + book[0] + ".png")
                    .append("</ImageURL>\n    <DetailPageURL>http://").append(host).append("/book/").append(book[0])
                    .append("</DetailPageURL>\n  </Item>\n");
        }
        send(exchange, 200, "text/xml; charset=UTF-8", out.append("</Items>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String[] find(String ean) {
        for (String[] book : books) {
            if (book[0].equals(ean)) return book;
        }
        return null;
    }

    /** The ISBN-10 form of a 978 EAN. */
    static String isbn10(String ean) {
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += (ean.charAt(3 + i) - '0') * (10 - i);
        int check = (11 - sum % 11) % 11;
        return ean.substring(3, 12) + (check == 10 ? "X" : String.valueOf(check));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** A 120x180 PNG of one colour: 8-bit RGB, no filter, one zlib stream. */
    static byte[] png(int rgb) throws IOException {
        int w = 120, h = 180;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + w * 3);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
            deflater.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
