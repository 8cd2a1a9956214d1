/*
 * Checks the charges list route against rated transactions that the test puts under its own
 * invoices. Each test gets fresh invoices tagged with its unique tag, so the userReference filter
 * isolates them, and the rows are deleted after each test. The tests cover paging, sorting, the
 * type and date filters, the full row shape and the provider's row limit.
 */
package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** POST /custom/charges over HTTP on three rated transactions invoiced to one billing account (description = tag). */
class ChargesRouteTest extends ListRoutes {

    @BeforeEach
    void insert() {
        insertInvoices();
        // Adds one line per invoice, labelled with its number, then joins the transactions on that
        // label. tag-1 gets two DEPLACEMENT trips of 1.9 and 2.1, tag-2 one PLAFOND_JOURNALIER of
        // 8, and tag-3 none. The amount without tax is amount minus tax, e.g. 8 - 0.73 = 7.27.
        sql(new Object[] { "t", tag },
                "insert into billing_invoice_line (invoice_id, label) select id, invoice_number from billing_invoice where invoice_number like concat(:t, '-%')",
                "insert into billing_rated_transaction (code, description, usage_date, amount_with_tax, amount_without_tax, amount_tax, tax_percent, invoice_line_id)"
                        + " select v.code, v.description, v.d, v.amount, v.amount - v.tax, v.tax, 10, bil.id from billing_invoice_line bil join (values"
                        + " ('1', 'DEPLACEMENT', 'trip 1', timestamp '2024-04-01 10:00', 1.9, 0.17),"
                        + " ('1', 'DEPLACEMENT', 'trip 2', timestamp '2024-04-01 11:00', 2.1, 0.19),"
                        + " ('2', 'PLAFOND_JOURNALIER', 'daily cap', timestamp '2024-04-02 12:00', 8, 0.73)) v(n, code, description, d, amount, tax)"
                        + " on bil.label = concat(:t, '-', v.n)");
    }

    @AfterEach
    void delete() {
        deleteInvoices();
    }

    @Test
    void listsFiltersSortsAndPages() throws Exception {
        // Without sortOrder the amounts come largest first (8, 2.1, 1.9). offset counts rows, so
        // skipping one leaves trip 2 and then trip 1.
        JsonNode page = list("charges?limit=2&offset=1",
                "{\"userReference\":\"" + tag + "\",\"sort\":{\"chargeColumnToSort\":\"AMOUNT\"}}");
        assertEquals("{\"numberElementByPage\":2,\"totalElements\":3}", page.get("pageDto").toString());
        JsonNode rows = page.get("customChargesDtoList");
        assertEquals(2, rows.size());
        assertEquals("trip 2", rows.get(0).get("description").asText());
        assertEquals("trip 1", rows.get(1).get("description").asText());

        JsonNode caps = list("charges?limit=10&offset=0", "{\"userReference\":\"" + tag + "\",\"chargeType\":[\"PLAFOND_JOURNALIER\"]}");
        assertEquals(1, caps.get("pageDto").get("totalElements").asInt());
        // Compared as JSON trees. chargeDate keeps only the day of the 12:00 usage timestamp, and
        // userReference is the billing account's description.
        assertEquals(JSON.readTree("{\"invoiceNumber\":\"" + tag + "-2\",\"chargeType\":\"PLAFOND_JOURNALIER\",\"description\":\"daily cap\","
                + "\"amount\":8.00,\"amountWithoutTax\":7.27,\"taxAmount\":0.73,\"taxRate\":10.00,\"chargeDate\":\"2024-04-02\",\"userReference\":\"" + tag + "\"}"),
                caps.get("customChargesDtoList").get(0));
    }

    @Test
    void refusesMoreRowsThanTheProviderLimit() throws Throwable {
        // With the limit at 2, the three unfiltered matches are refused even though only one row
        // per page is asked for; the date filter brings the count down to one, under the limit.
        withRowLimit("MAX_RESULT_FOR_API_CHARGE", 2, () -> {
            HttpResponse<String> tooMany = post("charges?limit=1&offset=0", "{\"userReference\":\"" + tag + "\"}");
            assertEquals(500, tooMany.statusCode());
            assertTrue(tooMany.body().contains("There are more 2 results. Add filters"), tooMany.body());
            JsonNode fromApril2 = list("charges?limit=1&offset=0", "{\"userReference\":\"" + tag + "\",\"dateMin\":\"2024-04-02\"}");
            assertEquals(1, fromApril2.get("pageDto").get("totalElements").asInt());
            assertEquals("daily cap", fromApril2.get("customChargesDtoList").get(0).get("description").asText());
        });
    }
}
