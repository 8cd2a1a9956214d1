/*
 * Posts list requests to the accountOperations route and checks paging, sorting, filters and the
 * provider row limit. It works on three payments inserted for an account coded by tag, inserted
 * before each test and deleted after it. The HTTP and SQL helpers come from ListRoutes.
 */
package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** POST /custom/accountOperations over HTTP on three payments of one customer account (description = tag). */
class AccountOperationRouteTest extends ListRoutes {

    @BeforeEach
    void insert() {
        // One statement: the CTE creates the account and returns its id, then a VALUES list gives
        // two cheques of 10.5 and 20 with payment_info CHQ1 and CHQ2, and a card payment of 30
        // without it, all with reference tag.
        sql(new Object[] { "t", tag }, "with ca as (insert into ar_customer_account (code, description) values (:t, :t) returning id)"
                + " insert into ar_account_operation (transaction_type, code, reference, payment_info, transaction_date, due_date, amount, customer_account_id)"
                + " select 'P', v.code, :t, v.info, v.d, v.d, v.amount, ca.id from ca, (values"
                + " ('PAY_CHK', 'CHQ1', timestamp '2024-03-01', 10.5), ('PAY_CHK', 'CHQ2', timestamp '2024-03-02', 20),"
                + " ('PAY_CRD', null, timestamp '2024-03-03', 30)) v(code, info, d, amount)");
    }

    @AfterEach
    void delete() {
        // The operations go before the account they refer to.
        sql(new Object[] { "t", tag },
                "delete from ar_account_operation where customer_account_id in (select id from ar_customer_account where code = :t)",
                "delete from ar_customer_account where code = :t");
    }

    @Test
    void listsFiltersSortsAndPages() throws Exception {
        // Sorted by amount ascending, the rows are 10.5, 20 and 30. Offset 1 with limit 2 leaves
        // 20 and 30, while totalElements still counts all 3.
        JsonNode page = list("accountOperations?limit=2&offset=1",
                "{\"userReference\":\"" + tag + "\",\"sort\":{\"accountOperationColumnToSort\":\"AMOUNT\",\"sortOrder\":\"ASC\"}}");
        assertEquals("{\"numberElementByPage\":2,\"totalElements\":3}", page.get("page").toString());
        JsonNode rows = page.get("accountOperations");
        assertEquals(2, rows.size());
        assertEquals(20, rows.get(0).get("amount").asDouble());
        assertEquals("CHQ2", rows.get(0).get("transaction").asText());
        // invoiceNumbers holds the operation's reference, here the tag.
        assertEquals("[\"" + tag + "\"]", rows.get(0).get("invoiceNumbers").toString());
        assertEquals("2024-03-02", rows.get(0).get("transactionDate").asText());
        assertEquals(tag, rows.get(0).get("userReference").asText());
        assertEquals("PAY_CRD", rows.get(1).get("code").asText());
        // Without payment_info, the transaction falls back to OC followed by the operation id.
        assertEquals("OC" + rows.get(1).get("accountOperationId").asText(), rows.get(1).get("transaction").asText());

        // Cheques of at least 15 leave only CHQ2 at 20.
        JsonNode cheques = list("accountOperations?limit=10&offset=0",
                "{\"userReference\":\"" + tag + "\",\"operationCodes\":[\"PAY_CHK\"],\"amountMin\":15}");
        assertEquals(1, cheques.get("page").get("totalElements").asInt());
        assertEquals("CHQ2", cheques.get("accountOperations").get(0).get("transaction").asText());

        // Noon of the second day excludes the cheque stamped at midnight that day, which leaves
        // the card payment.
        JsonNode fromNoon = list("accountOperations?limit=10&offset=0",
                "{\"userReference\":\"" + tag + "\",\"minTransactionDate\":\"2024-03-02T12:00:00.000Z\"}");
        assertEquals(1, fromNoon.get("page").get("totalElements").asInt());
        assertEquals("PAY_CRD", fromNoon.get("accountOperations").get(0).get("code").asText());
    }

    @Test
    void refusesMoreRowsThanTheProviderLimit() throws Throwable {
        // With the limit at 2, the three matching rows are refused with status 500 even though the
        // page asks for one row. The two cheques alone are allowed, so a count equal to the limit
        // passes.
        withRowLimit("MAX_RESULT_FOR_API_ACCOUNT_OPERATION", 2, () -> {
            HttpResponse<String> tooMany = post("accountOperations?limit=1&offset=0", "{\"userReference\":\"" + tag + "\"}");
            assertEquals(500, tooMany.statusCode());
            assertTrue(tooMany.body().contains("There are more 2 results. Add filters"), tooMany.body());
            JsonNode cheques = list("accountOperations?limit=1&offset=0", "{\"userReference\":\"" + tag + "\",\"operationCodes\":[\"PAY_CHK\"]}");
            assertEquals(2, cheques.get("page").get("totalElements").asInt());
        });
    }
}
