/*
 * Drives the card payment flow over HTTP against a live database. Each test makes a customer
 * account and an open invoice with the base class's JDBC helpers, posts the payment creation and
 * then the callback, and reads the operations, matchings and invoice status back with SQL.
 * payAndCallBack chains the two posts, so the callback always carries the id the creation
 * answered.
 */
package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Card payment: POST /custom/initializedPayment creates it, POST /custom/matching matches or rejects it. */
class CardPaymentRouteTest extends PaymentRouteTestBase {

    /**
     * Quoted JSON date text, used alike for the deposit, due and transaction dates; no test here
     * asserts anything about dates.
     */
    private static final String DATE = "\"2024-01-15T00:00:00.000Z\"";

    /**
     * amountField is spliced in as given, so passing "" leaves the amount key out entirely, and
     * the invoice number is the only reference to match.
     */
    private static String card(String account, String number, String amountField) {
        return "{\"type\":\"CARD\"," + amountField + "\"customerAccountCode\":\"" + account + "\",\"occTemplateCode\":\"PAY_CRD\","
                + "\"paymentMethod\":\"CARD\",\"listOCCReferenceforMatching\":[\"" + number + "\"],\"depositDate\":" + DATE
                + ",\"dueDate\":" + DATE + ",\"transactionDate\":" + DATE + ",\"paymentOrder\":\"ORDER1\"}";
    }

    /** Creates the card payment of the whole invoice and answers the callback with that status; gives the callback's answer. */
    private static HttpResponse<String> payAndCallBack(String account, String number, String status) throws Exception {
        HttpResponse<String> created = post("initializedPayment", card(account, number, "\"amount\":30.00,"));
        assertEquals(200, created.statusCode(), created.body());
        // The payment operation takes the invoice number as its reference, and the route answers
        // that operation's id prefixed with OC, so an operation id 512 is answered as OC512.
        String paymentId = query("select 'OC' || id from ar_account_operation where code = 'PAY_CRD' and reference = ?", number);
        assertTrue(created.body().contains("\"paymentId\":\"" + paymentId + "\""), created.body());
        return post("matching", "{\"paymentId\":\"" + paymentId + "\",\"sipsPaymentStatusEnum\":\"" + status + "\"}");
    }

    @Test
    void successMatchesThePaymentWithTheInvoice() throws Exception {
        String account = account();
        String number = invoice(account, "A", "30.00", 10);

        HttpResponse<String> answer = payAndCallBack(account, number, "SUCCESS");

        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Operation matched successfully"), answer.body());
        assertEquals("PAID", query("select payment_status from billing_invoice where invoice_number = ?", number));
        // Operations by id as type,code,category,amount,matched,open,status: the invoice and the
        // payment both end fully matched (L) with nothing open.
        assertEquals("I,INV_STD,DEBIT,30.00,30.00,0.00,L;P,PAY_CRD,CREDIT,30.00,30.00,0.00,L", operations(account));
        // One matching code and two matched operations: the invoice and the payment, both
        // referenced by the invoice number.
        assertEquals("1,2", query("select count(distinct ma.matching_code_id), count(*) from ar_matching_amount ma join ar_account_operation ao"
                + " on ao.id = ma.account_operation_id where ao.reference = ?", number));
    }

    @Test
    void failureMatchesARejectWithThePayment() throws Exception {
        String account = account();
        String number = invoice(account, "A", "30.00", 10);

        HttpResponse<String> answer = payAndCallBack(account, number, "FAILED");

        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Operation matched with a reject operation"), answer.body());
        assertEquals("UNPAID", query("select payment_status from billing_invoice where invoice_number = ?", number));
        // On failure the invoice is reopened (30.00 open, status O), while the payment is fully
        // matched against a REJ_CRD reject of the same amount.
        assertEquals("I,INV_STD,DEBIT,30.00,0.00,30.00,O;P,PAY_CRD,CREDIT,30.00,30.00,0.00,L;OCC,REJ_CRD,DEBIT,30.00,30.00,0.00,L",
                operations(account));
        // A single group means the only matching code left among these operations pairs the
        // payment with the reject; the invoice has none.
        assertEquals("P,OCC", query("select string_agg(ao.transaction_type, ',' order by ao.id) from ar_matching_amount ma"
                + " join ar_account_operation ao on ao.id = ma.account_operation_id where ao.reference = ? group by ma.matching_code_id", number));
    }

    @Test
    void refusesAnInvoiceNotUnpaidAndABodyWithoutAmount() throws Exception {
        String account = account();
        String number = invoice(account, "A", "30.00", 10);
        // A partly paid invoice is not UNPAID, so the creation must be refused with 409.
        update("update billing_invoice set payment_status = 'PPAID' where invoice_number = ?", number);

        HttpResponse<String> notUnpaid = post("initializedPayment", card(account, number, "\"amount\":30.00,"));
        assertEquals(409, notUnpaid.statusCode(), notUnpaid.body());
        assertTrue(notUnpaid.body().contains("\"errorCode\":\"INVOICE_NOT_UNPAID\",\"message\":\"Invoice status does not allow this operation\""),
                notUnpaid.body());

        // The invoice is still PPAID here, so getting 400 rather than 409 shows that a missing
        // amount is refused before the invoice status counts.
        HttpResponse<String> noAmount = post("initializedPayment", card(account, number, ""));
        assertEquals(400, noAmount.statusCode(), noAmount.body());
        assertTrue(noAmount.body().contains("\"errorCode\":\"MISSING_PARAMETER\"") && noAmount.body().contains(": amount\""), noAmount.body());
        // Neither refused call may leave an operation behind: only the invoice's own operation
        // carries its number.
        assertEquals("I", query("select string_agg(transaction_type, ',') from ar_account_operation where reference = ?", number));
    }
}
