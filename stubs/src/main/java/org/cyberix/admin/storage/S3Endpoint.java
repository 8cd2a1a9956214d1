// Stand-in for the S3 service behind the platform's storage: ListObjectsV2 over the local bucket folder.
package org.cyberix.admin.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A minimal S3-compatible endpoint on 127.0.0.1, reached by an S3Client built on the setting S3.endpointUrl
 * with path-style access. It answers ListObjectsV2 (GET /bucket?list-type=2, with prefix, max-keys up to 1000,
 * continuation-token and encoding-type=url) from the folder that stands in for the bucket in S3 mode
 * (StorageFactory): every file under it, keyed by its path there, in key order. Any bucket name names that
 * folder, and requests are not authenticated. Any other request answers 501.
 */
public final class S3Endpoint {

    private final HttpServer server;

    private S3Endpoint(HttpServer server) {
        this.server = server;
    }

    /** Serves on this port of 127.0.0.1 (0: a free one, see url()). */
    public static S3Endpoint start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", S3Endpoint::answer);
            server.start();
            return new S3Endpoint(server);
        } catch (IOException e) {
            throw new UncheckedIOException("The S3 endpoint did not start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        String bucket = exchange.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("/$", "");
        if (!"GET".equals(exchange.getRequestMethod()) || !"2".equals(query.get("list-type")) || bucket.isEmpty() || bucket.contains("/")) {
            send(exchange, 501, "<Error><Code>NotImplemented</Code><Message>Only ListObjectsV2 is served</Message></Error>");
            return;
        }
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = Math.min(1000, Integer.parseInt(query.getOrDefault("max-keys", "1000")));
        String after = decode(query.getOrDefault("continuation-token", ""));
        boolean urlEncoded = "url".equals(query.get("encoding-type"));
        Path root = StorageFactory.bucketDir();
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(root) ? Files.walk(root) : Stream.empty()) {
            files = walk.filter(Files::isRegularFile).filter(file -> key(root, file).startsWith(prefix) && key(root, file).compareTo(after) > 0)
                    .sorted((a, b) -> key(root, a).compareTo(key(root, b))).limit(maxKeys + 1L).collect(Collectors.toList());
        }
        boolean truncated = files.size() > maxKeys;
        files = files.subList(0, Math.min(maxKeys, files.size()));
        StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
                .append("<Name>").append(xml(bucket)).append("</Name><Prefix>").append(xml(urlEncoded ? encode(prefix) : prefix))
                .append("</Prefix><KeyCount>").append(files.size()).append("</KeyCount><MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append(urlEncoded ? "<EncodingType>url</EncodingType>" : "").append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextContinuationToken>").append(encode(key(root, files.get(files.size() - 1)))).append("</NextContinuationToken>");
        }
        for (Path file : files) {
            String key = key(root, file);
            xml.append("<Contents><Key>").append(xml(urlEncoded ? encode(key) : key)).append("</Key><LastModified>")
                    .append(Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.MILLIS)).append("</LastModified><Size>").append(Files.size(file))
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        send(exchange, 200, xml.append("</ListBucketResult>").toString());
    }

    private static String key(Path root, Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
