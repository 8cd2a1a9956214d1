/*
 * Starts one Server for the whole class, then posts an empty JSON object to the custom invoices
 * route twice: with limit and offset it expects 200 and an invoice in the body, and without limit
 * it expects 400 with the validation message.
 */
package org.cyberix.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start: the server serves the module's routes as JSON, and bean validation answers 400. */
class ServerTest {

    private static Server server;

    @BeforeAll
    static void start() {
        server = Server.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private HttpResponse<String> post(String query) throws Exception {
        // The port is read from the running server each time a request is built, because start was
        // given 0 and not a fixed port.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api/rest/custom/invoices" + query))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesRoutesAndRejectsMissingLimit() throws Exception {
        HttpResponse<String> ok = post("?limit=10&offset=0");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("\"invoice\""), ok.body());

        // Only offset is sent here, so the missing limit is the one difference from the first
        // request.
        HttpResponse<String> missing = post("?offset=0");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("limit is mandatory"), missing.body());
    }
}
