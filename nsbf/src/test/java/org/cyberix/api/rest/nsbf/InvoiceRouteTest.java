/*
 * Checks the invoice list route over HTTP on three invoices tagged with the test's unique tag,
 * filtered by userReference so that other rows never match. Each test starts from fresh invoices.
 * The cleanup removes any account operations and matchings a test added before the shared invoice
 * deletion runs. The tests cover paging and sorting, the name and amount filters, the payment-mean
 * filter built from matchings, and the provider's row limit.
 */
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
        // Unlinks the invoices from their operations first, then deletes the matching amounts
        // together with the codes they used, then the operations. The reference prefix catches
        // both the invoice operations (tag-n) and the payments (bare tag).
        sql(new Object[] { "t", tag }, "update billing_invoice set recorded_invoice_id = null where invoice_number like concat(:t, '-%')",
                "with gone as (delete from ar_matching_amount where account_operation_id in (select id from ar_account_operation where reference like concat(:t, '%'))"
                        + " returning matching_code_id) delete from ar_matching_code where id in (select matching_code_id from gone)",
                "delete from ar_account_operation where reference like concat(:t, '%')");
        deleteInvoices();
    }

    @Test
    void listsFiltersSortsAndPages() throws Exception {
        // The amounts ascend 11, 22, 33, and offset skips one row, so this page holds tag-2 and
        // tag-3.
        JsonNode page = list("invoices?limit=2&offset=1",
                "{\"userReference\":\"" + tag + "\",\"sort\":{\"invoiceColumnToSort\":\"AMOUNT\",\"sortOrder\":\"ASC\"}}");
        assertEquals("{\"numberElementByPage\":2,\"totalElements\":3}", page.get("page").toString());
        JsonNode rows = page.get("invoice");
        assertEquals(2, rows.size());
        assertEquals(tag + "-2", rows.get(0).get("invoiceNumber").asText());
        assertEquals(22, rows.get(0).get("amount").asDouble());
        // insertInvoices stores the amount minus one as the amount without tax, so 22 gives 21.
        assertEquals(21, rows.get(0).get("amountWithoutTax").asDouble());
        assertEquals("UNPAID", rows.get(0).get("invoiceStatus").asText());
        assertEquals("2024-04-02", rows.get(0).get("invoiceDate").asText());
        // contractId is the billing account's description, which is the tag.
        assertEquals(tag, rows.get(0).get("contractId").asText());
        assertEquals(tag + "-3", rows.get(1).get("invoiceNumber").asText());

        // MART* matches the last name Martin as a prefix, and amountMax 25 drops the 33.00
        // invoice; with no sort given, tag-2 comes before tag-1.
        JsonNode filtered = list("invoices?limit=10&offset=0", "{\"lastName\":\"MART*\",\"userReference\":\"" + tag + "\",\"amountMax\":25}");
        assertEquals(2, filtered.get("page").get("totalElements").asInt());
        assertEquals(tag + "-2", filtered.get("invoice").get(0).get("invoiceNumber").asText());
        assertEquals(tag + "-1", filtered.get("invoice").get(1).get("invoiceNumber").asText());
    }

    @Test
    void listsInvoicesPaidSeveralTimes() throws Exception {
        // Gives each invoice a recorded operation referenced by its number and links it back, so
        // that matchings can reach the invoice.
        sql(new Object[] { "t", tag }, "insert into ar_account_operation (transaction_type, code, reference, amount, invoice_id)"
                + " select 'I', 'INV_STD', invoice_number, amount_with_tax, id from billing_invoice where invoice_number like concat(:t, '-%')",
                "update billing_invoice bi set recorded_invoice_id = ao.id from ar_account_operation ao where ao.invoice_id = bi.id and ao.reference like concat(:t, '-%')");
        // One matching code per invoice joins its recorded operation with payments of 5: PAY_CHK
        // and PAY_CRD for tag-1 and tag-2, PAY_CHK alone for tag-3. The payments carry the bare
        // tag as their reference, so the cleanup finds them.
        for (String[] paid : new String[][] { { "1", "PAY_CHK,PAY_CRD" }, { "2", "PAY_CHK,PAY_CRD" }, { "3", "PAY_CHK" } }) {
            sql(new Object[] { "t", tag, "n", tag + "-" + paid[0], "codes", paid[1] },
                    "with mc as (insert into ar_matching_code (matching_date) values (timestamp '2024-04-05') returning id),"
                            + " ops as (insert into ar_account_operation (transaction_type, code, reference, amount)"
                            + " select 'P', c, :t, 5 from unnest(string_to_array(:codes, ',')) c returning id)"
                            + " insert into ar_matching_amount (account_operation_id, matching_code_id) select ops.id, mc.id from ops, mc"
                            + " union all select bi.recorded_invoice_id, mc.id from billing_invoice bi, mc where bi.invoice_number = :n");
        }
        // Two payment codes on one matching make the mean MULTIPLE, so tag-1 and tag-2 qualify.
        JsonNode multiple = list("invoices?limit=10&offset=0", "{\"userReference\":\"" + tag + "\",\"paymentMean\":[\"MULTIPLE\"]}");
        assertEquals(2, multiple.get("page").get("totalElements").asInt());
        assertEquals(tag + "-2", multiple.get("invoice").get(0).get("invoiceNumber").asText());
        assertEquals("MULTIPLE", multiple.get("invoice").get(1).get("paymentMean").asText());

        // Listing two means widens the filter: tag-3 enters through its check payment, which makes
        // three.
        JsonNode orCheck = list("invoices?limit=10&offset=0", "{\"userReference\":\"" + tag + "\",\"paymentMean\":[\"MULTIPLE\",\"CHECK\"]}");
        assertEquals(3, orCheck.get("page").get("totalElements").asInt());
        assertEquals(tag + "-3", orCheck.get("invoice").get(0).get("invoiceNumber").asText());
    }

    @Test
    void refusesMoreRowsThanTheProviderLimit() throws Throwable {
        // A limit of 2 against three invoices refuses the call; amountMin 20 keeps the 22 and 33
        // invoices, which is within the limit.
        withRowLimit("MAX_RESULT_FOR_API_INVOICE", 2, () -> {
            HttpResponse<String> tooMany = post("invoices?limit=1&offset=0", "{\"userReference\":\"" + tag + "\"}");
            assertEquals(500, tooMany.statusCode());
            assertTrue(tooMany.body().contains("There are more 2 results. Add filters"), tooMany.body());
            JsonNode filtered = list("invoices?limit=1&offset=0", "{\"userReference\":\"" + tag + "\",\"amountMin\":20}");
            assertEquals(2, filtered.get("page").get("totalElements").asInt());
        });
    }
}
