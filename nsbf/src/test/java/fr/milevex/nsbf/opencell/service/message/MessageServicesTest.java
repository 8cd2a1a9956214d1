/*
 * Integration tests for the billing, dunning, order and information message services. Each test
 * creates fixture rows, subscribes to the service's destination before sending, and calls the
 * service inside a script transaction. It then receives the bodies, filtered by the fixture key
 * where that applies, and compares selected fields as space-separated strings. Each test instance
 * has its own fixture and JMS context, both closed after the test. One test also captures standard
 * error for the audit line a dunning opening writes. Another edits the first provider's
 * custom-field JSON and restores it in a finally block.
 */
package fr.milevex.nsbf.opencell.service.message;

import static fr.milevex.nsbf.opencell.service.message.DunningMessageFixture.*;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.message.dunning.PaymentTypeDunning;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.JMSConsumer;
import javax.jms.JMSContext;

import com.google.gson.JsonObject;

import org.cyberix.boot.Platform;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.*;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The message services as platform scripts call them: each message reaches a subscriber of its destination. */
class MessageServicesTest {

    /**
     * Fixed instants with explicit offsets. fields() keeps only the date part of dates in the
     * offset they are written with.
     */
    private static final Date MARCH_20 = Date.from(OffsetDateTime.parse("2024-03-20T10:11:12+01:00").toInstant());
    private static final ZonedDateTime APRIL_15 = ZonedDateTime.parse("2024-04-15T00:00:00+02:00");

    /**
     * data is initialised before context, so the fixture's constructor has booted the platform
     * before connectionFactory is called.
     */
    private final DunningMessageFixture data = new DunningMessageFixture();
    private final JMSContext context = Platform.connectionFactory().createContext();

    @AfterEach
    void clean() {
        // The JMS context is closed before the rows are deleted.
        context.close();
        data.close();
    }

    /** The values (the date part of dates) at those keys, space separated. */
    private static String fields(JsonObject body, String... keys) {
        // A JSON null becomes "null". A value shaped like an ISO date-time is reduced to its local
        // date, so "2024-03-20T10:11:12+01:00" gives "2024-03-20".
        return Stream.of(keys).map(k -> body.get(k).isJsonNull() ? "null" : body.get(k).getAsString())
                .map(v -> v.matches("\\d{4}-\\d\\d-\\d\\dT.*") ? OffsetDateTime.parse(v).toLocalDate().toString() : v).collect(Collectors.joining(" "));
    }

    @Test
    void invoiceEventsArePublishedOnTheBillingTopic() throws Exception {
        BillingRun run = script(em -> data.add(em, new BillingRun()));
        Invoice created = data.invoice("A", "COM", NONE, null, null);
        Invoice paid = data.invoice("B", "COM", PAID, null, null);
        Invoice pending = data.invoice("C", "COM", PENDING, null, null);
        Invoice none = data.invoice("D", "COM", NONE, null, null);
        // The invoices returned by data.invoice are detached, so each one is found again here and
        // the changes are committed with this transaction.
        script(em -> {
            em.find(BillingRun.class, run.getId()).setLastTransactionDate(MARCH_20);
            em.find(Invoice.class, created.getId()).setBillingRun(em.find(BillingRun.class, run.getId()));
            em.find(Invoice.class, pending.getId()).setCfValue("UNPAID_DATE", MARCH_20);
            RecordedInvoice recorded = data.add(em, new RecordedInvoice());
            em.find(Invoice.class, paid.getId()).setRecordedInvoice(recorded);
            MatchingCode code = data.add(em, new MatchingCode());
            code.setMatchingDate(MARCH_20);
            MatchingAmount matching = data.add(em, new MatchingAmount());
            matching.setAccountOperation(recorded);
            matching.setMatchingCode(code);
            for (String mean : List.of("SEPA", "CARD")) {
                PaymentHistory history = data.add(em, new PaymentHistory());
                history.setPaymentMethodName(mean);
                // Only SEPA carries MARCH_20, while CARD is dated at the epoch. The expected
                // payment mean and date are those of the SEPA history.
                history.setOperationDate("SEPA".equals(mean) ? MARCH_20 : new Date(0));
                recorded.getPaymentHistories().add(history);
            }
            return null;
        });
        // Subscribed before sending, since a non-durable topic subscriber receives only messages
        // published after it subscribes.
        JMSConsumer consumer = subscribe(context, "billingTopic");
        script(em -> {
            BillingMessageService billing = Platform.bean(BillingMessageService.class);
            billing.notifyNewInvoice(em.find(Invoice.class, created.getId()));
            Stream.of(paid, pending, none).forEach(invoice -> billing.notifyNewInvoiceStatus(em.find(Invoice.class, invoice.getId())));
            return null;
        });
        // Four notifications are sent but three messages are expected: the invoice in status NONE
        // publishes nothing, and the fourth wait ends after 3 seconds.
        List<JsonObject> sent = receive(consumer, 4, data.key);
        assertEquals(3, sent.size(), sent.toString());
        // The invoice is dated 1 March 2024, and the expected billing period is 1 to 29 February
        // (a leap year). Holder and payer come from the account's external references, and the
        // contract from the subscription's T2U_contract field.
        assertEquals("BILL_CREATED 2024-02-01 2024-02-29 2024-03-01 VALIDATED 30.00 EUR COM HOLDER" + data.key + " PAYER" + data.key + " C" + data.key,
                fields(sent.get(0), "jmsType", "billingPeriodStart", "billingPeriodEnd", "dispatchDate", "status", "amountWithTax", "currency",
                        "invoiceTypeCode", "userReferenceHolder", "userReferencePayer", "contractId"));
        // paymentDate is compared as an instant, so the offset it is written with does not matter.
        assertEquals("BILL_STATUS_UPDATED PAID SEPA " + MARCH_20.toInstant(), fields(sent.get(1), "jmsType", "status", "paymentMeanReference")
                + " " + OffsetDateTime.parse(sent.get(1).get("paymentDate").getAsString()).toInstant());
        // The PENDING invoice with an UNPAID_DATE is reported as UNPAID with no payment date. Its
        // billId is the key plus suffix C.
        assertEquals("BILL_STATUS_UPDATED UNPAID null " + data.key + "C", fields(sent.get(2), "jmsType", "status", "paymentDate", "billId"));
    }

    @Test
    void dunningStatusesArePublishedWithThePreferredDirectDebit() throws Exception {
        // An UNPAID invoice at dunning level R1 whose workflow instance is in status R1.
        Invoice invoice = data.invoice("A", "COM", UNPAID, "R1", "R1");
        JMSConsumer consumer = subscribe(context, "dunningTopic");
        // Standard error is captured across all six calls, so the audit line the opening writes
        // can be checked afterwards.
        String audit = script(em -> log(() -> {
            Invoice loaded = em.find(Invoice.class, invoice.getId());
            DunningMessageService dunning = Platform.bean(DunningMessageService.class);
            DunningCause c = DunningCause.PAYER_DEATH;
            RejectReasonCode r = RejectReasonCode.END_CUSTOMER_DECEASED;
            PaymentTypeDunning p = PaymentTypeDunning.SEPA;
            dunning.notifyContractOpen(loaded, c, APRIL_15, r, p);
            dunning.notifyFutureContractSuspension(loaded, c, APRIL_15, r, p);
            dunning.notifyContractSuspension(loaded, c, APRIL_15, r, p);
            dunning.notifyContractTermination(loaded, c, APRIL_15, r, p);
            dunning.notifyFutureTermination(loaded, c, APRIL_15, r, p);
            dunning.notifyContractReactivation(loaded, c, APRIL_15, r, p);
        }));
        List<JsonObject> sent = receive(consumer, 6, data.key);
        // One message per call, in call order, each with its own status.
        assertEquals("OPEN NOTICE_DEACTIVATE DEACTIVATE TERMINATE NOTICE_TERMINATE REACTIVATE",
                sent.stream().map(body -> fields(body, "status")).collect(Collectors.joining(" ")));
        // paymentIdentification is the mandate identification of the fixture's preferred
        // direct-debit method.
        assertEquals("DUNNING_STATUS_CHANGED END_CUSTOMER_DECEASED 2024-04-15 RUM" + data.key,
                fields(sent.get(0), "jmsType", "rootCause", "effectiveDate", "paymentIdentification"));
        assertTrue(audit.contains("\"type\":\"DUNNING_OPENED\""), audit);
    }

    @Test
    void paymentOrderRejectionIsPublishedOnTheOrderTopic() throws Exception {
        Invoice invoice = data.invoice("A", "COM", UNPAID, null, null);
        JMSConsumer consumer = subscribe(context, "orderTopic");
        script(em -> {
            Platform.bean(OrderMessageService.class).notifyPaymentOrderRejectedMessage(em.find(Invoice.class, invoice.getId()), "AC04", "Clos", MARCH_20);
            return null;
        });
        // billMonthDate is expected as the French month name of February for the invoice dated 1
        // March. The mail address comes from the customer account's contact information.
        assertEquals("PAYMENT_ORDER_REJECTED FACTURE février, 2024 2024-03-20 MA" + data.key + " " + data.key + "@example.org",
                fields(receive(consumer, 1, data.key).get(0), "jmsType", "billType", "billMonthDate", "rejectionPaymentOrderDate", "mobilityAccountIdPayer",
                        "mobilityAccountAddressMailPayer"));
    }

    @Test
    void informationMessagesAreQueued() throws Exception {
        Invoice invoice = data.invoice("A", "AVOIR", UNPAID, null, null);
        JMSConsumer consumer = subscribe(context, "informationQueue");
        // A queue keeps undelivered messages, so anything waiting is drained before this test
        // sends its own.
        while (consumer.receive(200) != null) {
            // left by earlier runs
        }
        // The provider's custom values are saved so the finally block can put them back.
        String before = Platform.bean(ProviderService.class).getProvider().getCfValues();
        try {
            // PostgreSQL's jsonb minus operator removes the POSITIVE_MARGIN_TYPE key from the
            // first provider's custom values.
            script(em -> em.createNativeQuery("update crm_provider set cf_values = cast(cast(cf_values as jsonb) - 'POSITIVE_MARGIN_TYPE' as text)"
                    + " where id = (select min(id) from crm_provider)").executeUpdate());
            script(em -> {
                Invoice loaded = em.find(Invoice.class, invoice.getId());
                InformationMessageService information = Platform.bean(InformationMessageService.class);
                information.notifyUnpaidBill(loaded, APRIL_15, DunningCause.OTHER, null);
                information.notifyBillLitigation(loaded);
                information.notifyOneOffRejectedInvoices(4L, 45L, BigDecimal.ONE, BigDecimal.TEN, APRIL_15, 2L, 3L, APRIL_15, APRIL_15, APRIL_15,
                        Platform.bean(ProviderService.class).getProvider());
                information.notifyMonthlyRejectedInvoices(1L, 2L, 3L, BigDecimal.TEN, BigDecimal.ONE, APRIL_15, APRIL_15, 200.0, 120L);
                information.notifyPaymentOrderRejected(loaded, "AC04", "Clos", MARCH_20);
                information.notifyUnpaidRegularized(loaded, APRIL_15);
                return null;
            });
            // No marker is used, since the rejected-invoice summaries carry no payer reference;
            // their userReference is null.
            List<JsonObject> sent = receive(consumer, 6, null);
            assertEquals("BILL_UNPAID PAYER" + data.key + " BILL_LITIGATION null QUARANTINED_ONE_OFF_BILL null QUARANTINED_MONTHLY_BILL null"
                    + " PAYMENT_ORDER_REJECTED PAYER" + data.key + " UNPAID_REGULARIZED PAYER" + data.key,
                    sent.stream().map(body -> fields(body, "type", "userReference")).collect(Collectors.joining(" ")));
            // Every information message carries the same JMS type.
            sent.forEach(body -> assertEquals("NOTIFY_USER", fields(body, "jmsType")));
            Provider provider = Platform.bean(ProviderService.class).getProvider();
            // The litigation message is addressed to the provider's LITIGATION_SERVICE_EMAIL as a
            // single EMAIL contact.
            assertEquals("[{\"channel\":\"EMAIL\",\"value\":\"" + provider.getCfValueAsNullIfBlankOrEmpty("LITIGATION_SERVICE_EMAIL") + "\"}]",
                    sent.get(1).get("contacts").toString());
            // No margin type: the provider's margin of 10 is a percentage of the median 200.
            assertEquals("50 10.0 6 5.0 20.0 FACTURE D'AVOIR février, 2024", fields(sent.get(2).getAsJsonObject("data"), "totalBillCountInTheRun",
                    "quarantinedBillRatioInTheRun") + " " + fields(sent.get(3).getAsJsonObject("data"), "quarantinedBillCount", "quarantinedBillRatio", "positiveMargin")
                    + " " + fields(sent.get(4).getAsJsonObject("data"), "billType", "billMonthDate"));
            // The provider is read again after the calls, and its last one-off notification date
            // is expected to be set.
            assertNotNull(provider.getCfValueAsNullIfBlankOrEmpty("LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE"));
        } finally {
            // Restores the saved custom values whether or not the assertions passed.
            script(em -> em.createNativeQuery("update crm_provider set cf_values = :cf where id = (select min(id) from crm_provider)")
                    .setParameter("cf", before).executeUpdate());
        }
    }
}
