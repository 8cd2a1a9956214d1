// Stand-in for the S3 service's bucket listing (not a platform class): ListObjectsV2 over the local bucket folder.
package org.cyberix.admin.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A minimal S3-compatible endpoint on 127.0.0.1, reached by an S3Client built on the setting S3.endpointUrl
 * with path-style access. It answers the plain ListObjectsV2 the SDK sends for a request with no options
 * (GET /bucket?list-type=2) from the folder that stands in for the bucket in S3 mode (StorageFactory): every
 * file under it, keyed by its path there, in key order, in one page. Any bucket name names that folder, and
 * requests are not authenticated. Any other request answers 501.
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
        String bucket = exchange.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("/$", "");
        if (!"GET".equals(exchange.getRequestMethod()) || !"list-type=2".equals(exchange.getRequestURI().getRawQuery()) || bucket.isEmpty() || bucket.contains("/")) {
            send(exchange, 501, "<Error><Code>NotImplemented</Code><Message>Only a plain ListObjectsV2 is served</Message></Error>");
            return;
        }
        Path root = StorageFactory.bucketDir();
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(root) ? Files.walk(root) : Stream.empty()) {
            files = walk.filter(Files::isRegularFile).sorted((a, b) -> key(root, a).compareTo(key(root, b))).collect(Collectors.toList());
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
                .append("<Name>").append(xml(bucket)).append("</Name><KeyCount>").append(files.size()).append("</KeyCount><IsTruncated>false</IsTruncated>");
        for (Path file : files) {
            xml.append("<Contents><Key>").append(xml(key(root, file))).append("</Key><LastModified>")
                    .append(Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.MILLIS)).append("</LastModified><Size>").append(Files.size(file))
                    .append("</Size></Contents>");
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

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
