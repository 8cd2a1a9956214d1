package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.boot.Platform;
import org.cyberix.boot.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** What the list route tests share: the server, HTTP calls, plain SQL and the provider's row limits. */
abstract class ListRoutes {

    static final ObjectMapper JSON = new ObjectMapper();
    static Server server;

    /** Unique per test: the rows a test makes carry it, so other rows of the tables never match. */
    final String tag = "T4" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void start() {
        server = Server.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static HttpResponse<String> post(String route, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api/rest/custom/" + route))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Posts and expects 200: the JSON answer. */
    static JsonNode list(String route, String body) throws Exception {
        HttpResponse<String> response = post(route, body);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** Runs the statements in one committed transaction; parameters are name/value pairs. */
    static void sql(Object[] parameters, String... statements) {
        EntityManager em = Platform.entityManager();
        em.getTransaction().begin();
        for (String statement : statements) {
            Query query = em.createNativeQuery(statement);
            for (int i = 0; i < parameters.length; i += 2) {
                if (statement.contains(":" + parameters[i])) {
                    query.setParameter((String) parameters[i], parameters[i + 1]);
                }
            }
            query.executeUpdate();
        }
        em.getTransaction().commit();
    }

    /** Runs check with the provider's custom field code set to max, then puts the stored value back. */
    static void withRowLimit(String code, long max, Executable check) throws Throwable {
        Object[] provider = (Object[]) Platform.entityManager().createNativeQuery("select id, cf_values from crm_provider order by id")
                .setMaxResults(1).getSingleResult();
        ObjectNode cf = (ObjectNode) JSON.readTree((String) provider[1]);
        cf.putArray(code).addObject().put("long", max);
        String update = "update crm_provider set cf_values = :cf where id = :id";
        sql(new Object[] { "cf", cf.toString(), "id", provider[0] }, update);
        try {
            check.execute();
        } finally {
            sql(new Object[] { "cf", provider[1], "id", provider[0] }, update);
        }
    }

    /** A billing account (description = tag) with three validated invoices tag-1..3 of 11, 22 and 33. */
    void insertInvoices() {
        sql(new Object[] { "t", tag }, "with ba as (insert into billing_billing_account (code, description, lastname, firstname)"
                + " values (concat(:t, '_1'), :t, 'Martin', 'Anne') returning id)"
                + " insert into billing_invoice (invoice_number, status, payment_status, amount_with_tax, amount_without_tax, amount_tax,"
                + " invoice_date, billing_account_id, invoice_type_id)"
                + " select concat(:t, '-', v.n), 'VALIDATED', 'UNPAID', v.amount, v.amount - 1, 1, v.d, ba.id,"
                + " (select id from billing_invoice_type where code = 'COM')"
                + " from ba, (values (1, 11, timestamp '2024-04-01'), (2, 22, timestamp '2024-04-02'), (3, 33, timestamp '2024-04-03')) v(n, amount, d)");
    }

    /** Deletes the rated transactions, lines, invoices and billing account of the tag. */
    void deleteInvoices() {
        String invoices = "select bi.id from billing_invoice bi join billing_billing_account bba on bba.id = bi.billing_account_id where bba.description = :t";
        sql(new Object[] { "t", tag },
                "delete from billing_rated_transaction where invoice_line_id in (select id from billing_invoice_line where invoice_id in (" + invoices + "))",
                "delete from billing_invoice_line where invoice_id in (" + invoices + ")",
                "delete from billing_invoice where id in (" + invoices + ")",
                "delete from billing_billing_account where description = :t");
    }
}
