package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** POST /custom/invoices over HTTP on three invoices of one billing account (description = tag). */
class InvoiceRouteTest extends ListRoutes {

    @BeforeEach
    void insert() {
        insertInvoices();
    }

    @AfterEach
    void delete() {
        deleteInvoices();
    }

    @Test
    void listsFiltersSortsAndPages() throws Exception {
        JsonNode page = list("invoices?limit=2&offset=1",
                "{\"userReference\":\"" + tag + "\",\"sort\":{\"invoiceColumnToSort\":\"AMOUNT\",\"sortOrder\":\"ASC\"}}");
        assertEquals("{\"numberElementByPage\":2,\"totalElements\":3}", page.get("page").toString());
        JsonNode rows = page.get("invoice");
        assertEquals(2, rows.size());
        assertEquals(tag + "-2", rows.get(0).get("invoiceNumber").asText());
        assertEquals(22, rows.get(0).get("amount").asDouble());
        assertEquals(21, rows.get(0).get("amountWithoutTax").asDouble());
        assertEquals("UNPAID", rows.get(0).get("invoiceStatus").asText());
        assertEquals("2024-04-02", rows.get(0).get("invoiceDate").asText());
        assertEquals(tag, rows.get(0).get("contractId").asText());
        assertEquals(tag + "-3", rows.get(1).get("invoiceNumber").asText());

        JsonNode filtered = list("invoices?limit=10&offset=0", "{\"lastName\":\"MART*\",\"userReference\":\"" + tag + "\",\"amountMax\":25}");
        assertEquals(2, filtered.get("page").get("totalElements").asInt());
        assertEquals(tag + "-2", filtered.get("invoice").get(0).get("invoiceNumber").asText());
        assertEquals(tag + "-1", filtered.get("invoice").get(1).get("invoiceNumber").asText());
    }

    @Test
    void refusesMoreRowsThanTheProviderLimit() throws Throwable {
        withRowLimit("MAX_RESULT_FOR_API_INVOICE", 2, () -> {
            HttpResponse<String> tooMany = post("invoices?limit=1&offset=0", "{\"userReference\":\"" + tag + "\"}");
            assertEquals(500, tooMany.statusCode());
            assertTrue(tooMany.body().contains("There are more 2 results. Add filters"), tooMany.body());
            JsonNode filtered = list("invoices?limit=1&offset=0", "{\"userReference\":\"" + tag + "\",\"amountMin\":20}");
            assertEquals(2, filtered.get("page").get("totalElements").asInt());
        });
    }
}
