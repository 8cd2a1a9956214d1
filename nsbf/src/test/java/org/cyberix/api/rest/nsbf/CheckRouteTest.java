/*
 * Exercises the check routes over HTTP against a live database. Each test builds a customer
 * account with invoices or credit notes through the base class's JDBC helpers, posts one or more
 * routes, and checks the answer, the account operations, the invoice payment statuses and, through
 * postAudited, the audit lines logged during the call. creditNote turns a plain invoice into the
 * credit note that the refund and write-off routes accept. Only the last test expects errors, and
 * it also checks that none of them wrote an operation.
 */
package org.cyberix.api.rest.nsbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Checks: payment and refund by check (v1, v2), cancelling a check, write-off for profit, and the error mapping. */
class CheckRouteTest extends PaymentRouteTestBase {

    private static final String EFFECTIVE = "\"effectiveDate\":\"2024-01-15T00:00:00.000Z\"";

    /**
     * The invoice numbers become a JSON array in the order given, and amount is spliced in raw, so
     * "150" or "40.01" reaches the route as a JSON number. navigoConnectId is the account code,
     * which account() also stores as the billing account's payer reference.
     */
    private static String payment(String account, String amount, String... numbers) {
        return "{\"invoiceNumbers\":[\"" + String.join("\",\"", numbers) + "\"],\"navigoConnectId\":\"" + account
                + "\",\"checkNumber\":\"CHK42\",\"amount\":" + amount + "," + EFFECTIVE + "}";
    }

    /**
     * Refund body for one invoice; the payer title, name and address fields reappear in the refund
     * audit payload.
     */
    private static String refund(String account, String number, String amount) {
        return "{\"invoiceNumber\":\"" + number + "\",\"navigoConnectId\":\"" + account + "\",\"checkNumber\":\"RCHK7\",\"amount\":" + amount
                + "," + EFFECTIVE + ",\"title\":\"M\",\"lastName\":\"Durand\",\"firstName\":\"Paul\",\"street\":\"1 rue Haute\","
                + "\"city\":\"Lyon\",\"zipCode\":\"69001\"}";
    }

    /** An unpaid credit note (type AVOIR, amount -amount) whose recorded invoice is an open CREDIT INV_CRN of amount. */
    private static String creditNote(String account, String suffix, String amount) throws Exception {
        // The operation is copied from the invoice before the sign change, so it keeps the
        // positive amount while the invoice ends up negative: 25.00 gives an invoice of -25.00 and
        // a CREDIT operation of 25.00.
        String number = invoice(account, suffix, amount, 1);
        update("update billing_invoice set amount_with_tax = -amount_with_tax, invoice_type_id = (select id from billing_invoice_type"
                + " where code = 'AVOIR') where invoice_number = ?", number);
        update("update ar_account_operation set code = 'INV_CRN', transaction_category = 'CREDIT' where reference = ?", number);
        return number;
    }

    /**
     * Statuses are ordered by invoice number, so by suffix A, B, C whatever the dates.
     */
    private static String paymentStatuses(String account) throws Exception {
        return query("select string_agg(payment_status, ',' order by invoice_number) from billing_invoice where invoice_number like ?",
                account + "%");
    }

    private static void assertAnswer(int status, String text, HttpResponse<String> answer) {
        assertEquals(status, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains(text), answer.body());
    }

    @Test
    void paymentByCheckMatchesTheInvoicesInDateOrder() throws Exception {
        String account = account();
        // Dated 3, 2 and 1 days ago, so A is the oldest and C the newest.
        String a = invoice(account, "A", "100.00", 3), b = invoice(account, "B", "80.00", 2), c = invoice(account, "C", "40.00", 1);

        // The numbers are posted as C, A, B, so the list order is not the order of settlement.
        Audited paid = postAudited("paymentByCheck", payment(account, "150", c, a, b));

        assertAnswer(200, "The check payment has been created and matched", paid.answer());
        // The 150.00 check settles by invoice date: A's 100.00 in full, then 50.00 of B's 80.00
        // (30.00 left, status P), and nothing on C.
        assertEquals("I,INV_STD,DEBIT,100.00,100.00,0.00,L;I,INV_STD,DEBIT,80.00,50.00,30.00,P;I,INV_STD,DEBIT,40.00,0.00,40.00,O;"
                + "P,PAY_CHK,CREDIT,150.00,150.00,0.00,L", operations(account));
        assertEquals("PAID,PPAID,UNPAID", paymentStatuses(account));
        // 150.00 settled against 220.00 invoiced leaves 70.00 not settled; checkAmount echoes the
        // posted 150 as written.
        assertTrue(paid.audit().contains("\"type\":\"INVOICE_PAYMENT_CHECK\"") && paid.audit().contains("\"accountId\":\"" + account + "\"")
                && paid.audit().contains("\"InvoiceSettledAmount\":150.00,\"InvoiceNotSettledAmount\":70.00,\"checkAmount\":150"), paid.audit());
    }

    @Test
    void paymentByCheckV2AnswersItsIdAndCancellingRejectsIt() throws Exception {
        String account = account();
        String a = invoice(account, "A", "100.00", 2), b = invoice(account, "B", "80.00", 1);
        Audited paid = postAudited("v2/paymentByCheck", payment(account, "150", a, b));
        // The v2 payment operation's reference joins the invoice numbers with '-', and its plain
        // id, without any prefix, is the paymentId answered.
        String paymentId = query("select id from ar_account_operation where code = 'PAY_CHK' and reference = ?", a + "-" + b);
        assertAnswer(200, "\"paymentId\":\"" + paymentId + "\"", paid.answer());
        assertTrue(paid.audit().contains("\"type\":\"INVOICE_PAYMENT_CHECK\""), paid.audit());

        Audited cancelled = postAudited("cancelCheckPayment", "{\"accountOperationId\":" + paymentId + ",\"unpaidDate\":\"2024-02-01T00:00:00.000Z\"}");

        assertAnswer(200, "The cancel check payment request has been successfully treated", cancelled.answer());
        // Cancelling reopens both invoices in full and matches the payment against a REJ_CHK
        // reject of the whole 150.00.
        assertEquals("I,INV_STD,DEBIT,100.00,0.00,100.00,O;I,INV_STD,DEBIT,80.00,0.00,80.00,O;P,PAY_CHK,CREDIT,150.00,150.00,0.00,L;"
                + "OCC,REJ_CHK,DEBIT,150.00,150.00,0.00,L", operations(account));
        assertEquals("UNPAID,UNPAID", paymentStatuses(account));
        // Both invoices get the unpaid date stored in their custom fields, to the second.
        assertEquals("2", query("select count(*) from billing_invoice where invoice_number like ? and cf_values like ?", account + "%",
                "%\"UNPAID_DATE\":[{\"date\":\"2024-02-01T00:00:00Z\"}]%"));
        // One audit line per invoice, each with the part of the check it had received: 100.00 for
        // A and the remaining 50.00 for B.
        assertTrue(cancelled.audit().contains("\"billId\":\"" + a + "\"") && cancelled.audit().contains("\"checkCanceledAmount\":100.00")
                && cancelled.audit().contains("\"billId\":\"" + b + "\"") && cancelled.audit().contains("\"checkCanceledAmount\":50.00")
                && cancelled.audit().lines().allMatch(line -> line.contains("\"type\":\"INVOICE_PAYMENT_CHECK_CANCELLED\"")), cancelled.audit());
    }

    @Test
    void refundByCheckMatchesTheCreditNoteAndIsAudited() throws Exception {
        String account = account();
        String first = creditNote(account, "A", "25.00"), second = creditNote(account, "B", "12.50");

        Audited v1 = postAudited("refundByCheck", refund(account, first, "25"));
        Audited v2 = postAudited("v2/refundByCheck", refund(account, second, "12.50"));

        assertAnswer(200, "The refund check has been created and matched", v1.answer());
        // The v2 refund operation carries the credit note number as its reference, and its id is
        // the answered paymentId.
        String refundId = query("select id from ar_account_operation where code = 'REF_CHK' and reference = ?", second);
        assertAnswer(200, "\"paymentId\":\"" + refundId + "\"", v2.answer());
        assertEquals("I,INV_CRN,CREDIT,25.00,25.00,0.00,L;I,INV_CRN,CREDIT,12.50,12.50,0.00,L;R,REF_CHK,DEBIT,25.00,25.00,0.00,L;"
                + "R,REF_CHK,DEBIT,12.50,12.50,0.00,L", operations(account));
        assertEquals("PAID,PAID", paymentStatuses(account));
        assertTrue(v1.audit().contains("\"type\":\"INVOICE_REFUND_CHECK\",") && v1.audit().contains("\"billId\":\"" + first + "\"")
                && v1.audit().contains("\"payload\":{\"invoiceAmountFullLabel\":25,\"checkPaidAmount\":25,\"checkNumber\":\"RCHK7\","
                        + "\"mobilityAccountTitlePayer\":\"M\",\"mobilityAccountLastNamePayer\":\"Durand\",\"mobilityAccountFirstNamePayer\":\"Paul\","
                        + "\"mobilityAccountAddressStreetPayer\":\"1 rue Haute\",\"mobilityAccountAddressZipCodePayer\":\"69001\","
                        + "\"mobilityAccountAddressCityPayer\":\"Lyon\"}"), v1.audit());
        assertTrue(v2.audit().contains("\"type\":\"INVOICE_REFUND_CHECK\",") && v2.audit().contains("\"billId\":\"" + second + "\""), v2.audit());

        HttpResponse<String> cancelled = post("cancelCheckPayment", "{\"accountOperationId\":" + refundId + ",\"unpaidDate\":\"2024-02-01T00:00:00.000Z\"}");
        assertAnswer(200, "successfully treated", cancelled);
        // Cancelling a refund writes a CREDIT reject, REJ_DBT_CHK, opposite in category to the
        // DEBIT REJ_CHK of a cancelled payment, and reopens only that credit note.
        assertEquals("OCC,REJ_DBT_CHK,CREDIT,12.50,12.50,0.00,L", query("select transaction_type, code, transaction_category, amount,"
                + " matching_amount, un_matching_amount, matching_status from ar_account_operation where transaction_type = 'OCC' and reference = ?", second));
        assertEquals("PAID,UNPAID", paymentStatuses(account));
    }

    @Test
    void writeoffForProfitMatchesANegativeInvoice() throws Exception {
        String account = account();
        String number = creditNote(account, "A", "18.00");

        Audited written = postAudited("writeoffInvoiceForProfit", "{\"invoiceNumber\":\"" + number + "\",\"navigoConnectId\":\"" + account + "\"}");

        assertAnswer(200, "The writteoff of invoice for profit has been successfully treated", written.answer());
        assertEquals("I,INV_CRN,CREDIT,18.00,18.00,0.00,L;W,PRO_DIV,DEBIT,18.00,18.00,0.00,L", operations(account));
        // The payload carries the invoice's negative amount, -18.00, not the operation's positive
        // 18.00.
        assertTrue(written.audit().contains("\"actorId\":\"Agent\",\"type\":\"INVOICE_PROFITS_TRANSFERRED\"")
                && written.audit().contains("\"payload\":{\"invoiceAmountFullLabel\":-18.00}"), written.audit());
    }

    @Test
    void errorsReachTheCallerWithTheirStatusAndActionStatus() throws Exception {
        String account = account();
        String number = invoice(account, "A", "40.00", 1);

        // The cases in order: an unknown invoice number, a refund of an ordinary COM invoice, a
        // check one cent above the 40.00 invoice, and an empty write-off body; each answer begins
        // with status FAIL.
        assertAnswer(404, "{\"status\":\"FAIL\",\"errorCode\":\"INVOICE_NOT_EXIST\",\"message\":\"The Invoice does not exist\"",
                post("refundByCheck", refund(account, account + "NONE", "40")));
        assertAnswer(409, "{\"status\":\"FAIL\",\"errorCode\":\"INVOICE_NOT_CREDIT_NOTE\",\"message\":\"Invoice type does not allow this operation\"",
                post("v2/refundByCheck", refund(account, number, "40")));
        assertAnswer(400, "{\"status\":\"FAIL\",\"errorCode\":\"CHECK_AMOUNT_IS_OVER\",\"message\":\"The check amount is greater than the invoices amount\"",
                post("paymentByCheck", payment(account, "40.01", number)));
        assertAnswer(500, "{\"status\":\"FAIL\",\"errorCode\":\"BUSINESS_API_EXCEPTION\",", post("writeoffInvoiceForProfit", ""));
        // The account still has only the invoice's own operation, so none of the failing calls
        // wrote anything.
        assertEquals("I", query("select string_agg(transaction_type, ',') from ar_account_operation where reference like ?", account + "%"));
    }
}
