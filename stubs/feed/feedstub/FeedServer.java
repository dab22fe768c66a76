/*
 * Stand-in for the app's feed server (http://www.belneza.it/xml/) and the two image hosts the app
 * loads pictures from: the photo thumbnails (http://www.pumpfinder.example/uploads/show.php) and
 * the street view images (https://maps.googleapis.com/maps/api/streetview). It runs on 127.0.0.1
 * and is reached through the JVM's proxy settings (http.proxyHost/https.proxyHost and ports):
 * plain requests arrive in proxy form, HTTPS ones as CONNECT, after which it speaks TLS with the
 * self-signed certificate in maps.googleapis.com.p12. Every answer is built from the data file
 * (stations.tsv, read once at start) and the request.
 */
package feedstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class FeedServer {
    private static final String KEY_STORE = "maps.googleapis.com.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final String NOTICE_ID = "0";

    private record Reply(int status, String type, byte[] body) {
    }

    private final String[] header;
    private final List<String[]> stations = new ArrayList<>(); // data file order, without the notice row
    private final String[] notice;                                // row with id 0, or null
    private final int idCol, fuelsCol, updateCol, photosCol;
    private final String minAppVersion;
    private final SSLSocketFactory tls;
    private final ServerSocket server;
    private final List<String> requests = new ArrayList<>();

    private FeedServer(Path dataFile, String minAppVersion, int port) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        header = lines.get(0).split("\t", -1);
        List<String> names = Arrays.asList(header);
        idCol = names.indexOf("id");
        fuelsCol = names.indexOf("fuels");
        updateCol = names.indexOf("last_update");
        photosCol = names.indexOf("photos");
        String[] noticeRow = null;
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank())
                continue;
            String[] row = line.split("\t", -1);
            if (cell(row, idCol).equals(NOTICE_ID))
                noticeRow = row;
            else
                stations.add(row);
        }
        notice = noticeRow;
        this.minAppVersion = minAppVersion;
        tls = tlsFactory(dataFile);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "feedstub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Binds 127.0.0.1 on a free port. minAppVersion may be null (no upgrade notice). */
    public static FeedServer start(Path dataFile, String minAppVersion) throws IOException {
        return new FeedServer(dataFile, minAppVersion, 0);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The full URLs asked so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Routes the JVM's http and https traffic through this server. */
    public void useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLSocketFactory tlsFactory(Path dataFile) throws IOException {
        Path keyFile = Path.of("stubs", "feed", KEY_STORE);
        if (!Files.isRegularFile(keyFile))
            keyFile = dataFile.toAbsolutePath().getParent().resolve(KEY_STORE);
        try (InputStream in = Files.newInputStream(keyFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + keyFile, e);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "feedstub-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            exchange(socket, "http", null);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Reads one request from the socket and answers it; a CONNECT opens a TLS tunnel first. */
    private void exchange(Socket socket, String scheme, String tunnelHost) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null)
            return;
        String[] parts = requestLine.split(" ");
        String host = tunnelHost;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in))
            if (h.regionMatches(true, 0, "Host:", 0, 5))
                host = h.substring(5).trim();
        OutputStream out = socket.getOutputStream();
        if (parts.length < 2) {
            send(out, text(400, "Bad Request"));
            return;
        }
        if (parts[0].equals("CONNECT") && tunnelHost == null) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String target = withoutPort(parts[1]);
            try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, target, socket.getPort(), true)) {
                ssl.setUseClientMode(false);
                exchange(ssl, "https", target);
            }
            return;
        }
        String target = parts[1];
        int schemeEnd = target.indexOf("://");
        if (schemeEnd >= 0) { // proxy form: the host comes from the URI
            int pathStart = target.indexOf('/', schemeEnd + 3);
            host = target.substring(schemeEnd + 3, pathStart < 0 ? target.length() : pathStart);
            target = pathStart < 0 ? "/" : target.substring(pathStart);
        }
        host = host == null ? "" : withoutPort(host).toLowerCase();
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? null : target.substring(q + 1);
        synchronized (requests) {
            requests.add(scheme + "://" + host + target);
        }
        Reply reply;
        try {
            reply = dispatch(host, path, params(query));
        } catch (IllegalArgumentException e) { // a bad number or a bad %-escape
            reply = text(400, "Bad Request");
        }
        send(out, reply);
    }

    private Reply dispatch(String host, String path, Map<String, String> q) throws IOException {
        if (host.equals("www.belneza.it") && path.equals("/xml/"))
            return feed(q);
        if (host.equals("www.pumpfinder.example") && path.equals("/uploads/show.php"))
            return thumbnail(q);
        if (host.equals("maps.googleapis.com") && path.equals("/maps/api/streetview"))
            return streetView(q);
        return text(404, "Not Found");
    }

    private Reply feed(Map<String, String> q) {
        List<String[]> rows;
        if (minAppVersion != null && isBelow(q.get("appversion"), minAppVersion)) {
            rows = notice == null ? List.of() : List.<String[]>of(notice);
        } else if (q.containsKey("id")) {
            String id = q.get("id");
            rows = stations.stream().filter(r -> cell(r, idCol).equals(id)).limit(1).collect(Collectors.toList());
        } else {
            String fuel = q.getOrDefault("fuel", "");
            String from = day(q.getOrDefault("upd_from", ""));
            int offset = Math.max(0, intParam(q, "offset", 0));
            int limit = Math.max(0, intParam(q, "limit", Integer.MAX_VALUE));
            rows = stations.stream()
                    .filter(r -> fuel.chars().allMatch(c -> cell(r, fuelsCol).indexOf(c) >= 0))
                    .filter(r -> from.isEmpty() || day(cell(r, updateCol)).compareTo(from) >= 0)
                    .skip(offset).limit(limit).collect(Collectors.toList());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>");
        for (String[] row : rows) {
            xml.append("\n<station");
            for (int i = 0; i < header.length; i++)
                xml.append(' ').append(header[i]).append("=\"").append(escape(cell(row, i))).append('"');
            xml.append("/>");
        }
        xml.append(rows.isEmpty() ? "" : "\n").append("</stations>\n");
        return new Reply(200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply thumbnail(Map<String, String> q) throws IOException {
        String id = q.getOrDefault("id", "");
        int offset = intParam(q, "offset", 0);
        for (String[] row : stations) {
            if (!cell(row, idCol).equals(id))
                continue;
            String photos = cell(row, photosCol);
            if (offset < 0 || offset >= (photos.isEmpty() ? 0 : Integer.parseInt(photos)))
                break;
            return png(120, 90, Math.floorMod(id.hashCode(), 360) / 360f + offset * 0.27f);
        }
        return text(404, "Not Found");
    }

    private Reply streetView(Map<String, String> q) throws IOException {
        String[] size = q.getOrDefault("size", "").split("x");
        if (size.length != 2)
            return text(400, "Bad Request");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        if (width <= 0 || height <= 0)
            return text(400, "Bad Request");
        String seed = q.getOrDefault("location", "") + "/" + q.getOrDefault("heading", "");
        // The image is one solid colour chosen from location and heading, drawn at any positive
        // size, and any key parameter is ignored. The Street View service instead returns a
        // photograph of the place, needs a key and caps the size at 640 by 640.
        return png(width, height, Math.floorMod(seed.hashCode(), 360) / 360f);
    }

    /** A solid-colour PNG; the hue picks the colour. */
    private static Reply png(int width, int height, float hue) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.HSBtoRGB(hue, 0.55f, 0.9f));
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new Reply(200, "image/png", bytes.toByteArray());
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=UTF-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, Reply reply) throws IOException {
        String reason = reply.status() == 200 ? "OK" : reply.status() == 400 ? "Bad Request" : "Not Found";
        String head = "HTTP/1.1 " + reply.status() + " " + reason + "\r\n"
                + "Content-Type: " + reply.type() + "\r\n"
                + "Content-Length: " + reply.body().length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body());
        out.flush();
    }

    /** One CRLF- or LF-terminated line, read byte by byte so nothing past it is consumed. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        String value = q.getOrDefault(name, "");
        return value.isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    /** Dotted numbers compared part by part (1.9 < 1.10 < 2.0); a missing version is below. */
    static boolean isBelow(String version, String minimum) {
        if (version == null || version.isBlank())
            return true;
        String[] a = version.trim().split("\\."), b = minimum.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? leadingNumber(a[i]) : 0, y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y)
                return x < y;
        }
        return false;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
            end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private static String day(String timestamp) {
        return timestamp.length() > 10 ? timestamp.substring(0, 10) : timestamp;
    }

    private static String cell(String[] row, int column) {
        return column >= 0 && column < row.length ? row[column] : "";
    }

    private static String withoutPort(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Args: [dataFile] [port] [minAppVersion]; defaults stubs/feed/stations.tsv, 8088, none. */
    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/feed/stations.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        String minAppVersion = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
        FeedServer server = new FeedServer(dataFile, minAppVersion, port);
        System.out.println(server.port());
        Thread.currentThread().join();
    }
}
