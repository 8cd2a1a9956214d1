/*
 * Integration tests against a booted platform. DunningMessageFixture creates invoices of one
 * account at given workflow levels, DunningService is fetched as a bean and run on them, and the
 * provider's custom fields supply the day counts against which computed dates are checked. The
 * reactivation test also listens on the dunning topic over JMS and inspects the audit text
 * produced inside a script. The fixture removes each test's rows afterwards.
 */
package fr.milevex.nsbf.opencell.service.billing;

import static fr.milevex.nsbf.opencell.service.message.DunningMessageFixture.*;
import static java.time.temporal.ChronoUnit.DAYS;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.service.message.DunningMessageFixture;
import fr.milevex.nsbf.opencell.service.util.DunningDateUtil;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jms.JMSContext;

import com.google.gson.JsonObject;

import org.cyberix.boot.Platform;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DunningService and DunningDateUtil as the dunning scripts call them. */
class DunningServiceTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own fixture with its own
     * key and rows.
     */
    private final DunningMessageFixture data = new DunningMessageFixture();
    private final DunningService dunning = Platform.bean(DunningService.class);
    /**
     * Read once per instance; its custom fields hold the day counts that cf() adds up.
     */
    private final Provider provider = Platform.bean(ProviderService.class).getProvider();

    @AfterEach
    void clean() {
        data.close();
    }

    /**
     * Adds up provider custom fields as day counts; for example, cf("D1", "X1") with D1 = 10 and
     * X1 = 5 gives 15. A blank or missing field comes back as null, and unboxing it in += throws
     * NullPointerException.
     */
    private long cf(String... codes) {
        long days = 0;
        for (String code : codes) {
            days += (Long) provider.getCfValueAsNullIfBlankOrEmpty(code);
        }
        return days;
    }

    /**
     * Builds an unsaved invoice with just a payment status and a DUNNING_LEVEL, which is enough
     * input for the in-memory rule checks below.
     */
    private static Invoice at(InvoicePaymentStatusEnum status, String level) {
        Invoice invoice = new Invoice();
        invoice.setPaymentStatus(status);
        invoice.setCfValue("DUNNING_LEVEL", level);
        return invoice;
    }

    @Test
    void dunningInvoicesAreTheAccountsCommercialInvoicesInAnActiveWorkflowStatus() {
        // Five invoices of one account, each differing in one respect: paid, unpaid at R2, at R5,
        // of type AVOIR, or with no level; the last two arguments set the levels.
        Invoice paid = data.invoice("A", "COM", PAID, "R3", "R3");
        Invoice r2 = data.invoice("B", "COM", UNPAID, "R2", "R2");
        data.invoice("C", "COM", UNPAID, "R5", "R5");
        data.invoice("D", "AVOIR", UNPAID, "R2", "R2");
        data.invoice("E", "COM", UNPAID, null, null);
        var com = Platform.bean(InvoiceTypeService.class).getDefaultCommertial();
        // Given the paid invoice, only the unpaid R2 commercial invoice comes back; the R5
        // invoice, the one with no level and the AVOIR invoice are left out.
        assertEquals(List.of(r2.getId()), dunning.getDunningInvoices(paid, com).stream().map(Invoice::getId).collect(Collectors.toList()));
        // The after-termination variant, given the account, also returns the paid R3 invoice;
        // sorted() makes the comparison independent of the query's row order.
        assertEquals(List.of(paid.getId(), r2.getId()), dunning.getDunningInvoicesAfterSubscriptionTermination(data.account, com).stream()
                .map(Invoice::getId).sorted().collect(Collectors.toList()));
        // True because r2 is still in dunning, even though the invoice passed in is paid.
        assertTrue(dunning.hasDunningInvoice(paid, com));
    }

    @Test
    void eligibilityRulesAndDates() {
        Invoice unpaid = at(UNPAID, "R2");
        // UNPAID_DATE lies D1 + X1 + D2 + 1 days back; with 10, 5 and 7 days that is 23 days ago.
        // On that date, code D2 at level R2 passes, while code X2 or level R3 does not.
        unpaid.setCfValue("UNPAID_DATE", Date.from(Instant.now().minus(cf("D1", "X1", "D2") + 1, DAYS)));
        assertTrue(dunning.checkUnpaidConditionBetweenR1ToR5("D2", "R2", unpaid));
        assertFalse(dunning.checkUnpaidConditionBetweenR1ToR5("X2", "R2", unpaid) || dunning.checkUnpaidConditionBetweenR1ToR5("D2", "R3", unpaid));
        // R6 accepts an abandoned invoice at R4 but not at R5, and R7 accepts a paid invoice at R4
        // but not at R0.
        assertTrue(dunning.checkInvoiceConditionToR6(at(ABANDONED, "R4")) && dunning.checkInvoiceConditionToR7(at(PAID, "R4")));
        assertFalse(dunning.checkInvoiceConditionToR6(at(ABANDONED, "R5")) || dunning.checkInvoiceConditionToR7(at(PAID, "R0")));
        // The bis levels count: a paid R2bis invoice allows reactivation and an unpaid R3bis
        // invoice is in dunning, while unpaid R3 allows no reactivation and R5 is not in dunning.
        assertTrue(dunning.checkInvoiceConditionToReactivateContractPaid(at(PAID, "R2bis")) && dunning.invoiceIsInDunning(at(UNPAID, "R3bis")));
        assertFalse(dunning.checkInvoiceConditionToReactivateContractPaid(at(UNPAID, "R3")) || dunning.invoiceIsInDunning(at(UNPAID, "R5")));
        // For an invoice that is not cancelled, reject code CLOSED_ACCOUNT_NUMBER maps to cause
        // INVALID_MANDATE, with the reject code itself as the root cause.
        unpaid.setCfValue("IS_CANCELLED", false);
        unpaid.setCfValue("SPS_REJECT_CODE", "CLOSED_ACCOUNT_NUMBER");
        assertEquals(Map.of("CAUSE", DunningCause.INVALID_MANDATE, "ROOT_CAUSE", RejectReasonCode.CLOSED_ACCOUNT_NUMBER),
                dunning.getDunningCauseAndRootCause(unpaid));
        // Each date is checked as a whole-day distance from now: termination is X2 days ahead, and
        // suspension is D1 + X1 days ahead with the flag true and X1 days with it false.
        ZonedDateTime now = ZonedDateTime.now();
        assertEquals(cf("X2"), DAYS.between(now, DunningDateUtil.retrieveTerminationDate(provider)));
        assertEquals(cf("D1", "X1"), DAYS.between(now, DunningDateUtil.retrieveSuspensionDate(provider, true)));
        assertEquals(cf("X1"), DAYS.between(now, DunningDateUtil.retrieveSuspensionDate(provider, false)));
    }

    @Test
    void regularisedContractIsReactivatedOnceNoOtherInvoiceIsInDunning() throws Exception {
        // invoice is paid at R3; other is unpaid at R2 and keeps the account in dunning until its
        // workflow is moved to R7.
        Invoice invoice = data.invoice("A", "COM", PAID, "R3", "R3");
        Invoice other = data.invoice("B", "COM", UNPAID, "R2", "R2");
        try (JMSContext context = Platform.connectionFactory().createContext()) {
            // Subscribing before the calls ensures that messages sent during the script are not
            // missed.
            var consumer = subscribe(context, "dunningTopic");
            String audit = script(em -> {
                dunning.reactivateContract(em.find(Invoice.class, other.getId())); // R2 is no reactivation level
                dunning.reactivateContract(em.find(Invoice.class, invoice.getId())); // B is still in dunning
                // Moves other's workflow straight to R7 by SQL, so that at the third call no other
                // invoice of the account is still in dunning.
                em.createNativeQuery("update wf_instance set current_wf_status_id = (select id from wf_status where code = 'R7')"
                        + " where entity_instance_code = :code").setParameter("code", other.getInvoiceNumber()).executeUpdate();
                return log(() -> dunning.reactivateContract(em.find(Invoice.class, invoice.getId())));
            });
            // Finding exactly one message for this test's key shows that the first two calls sent
            // nothing.
            List<JsonObject> sent = receive(consumer, 2, data.key);
            assertEquals(1, sent.size(), sent.toString());
            JsonObject body = sent.get(0);
            // Six message fields are joined with spaces and compared as one string, so a failure
            // shows every field at once.
            assertEquals("DUNNING_STATUS_CHANGED REACTIVATE OTHER SEPA FR76" + data.key + " " + data.key + "A", List.of("jmsType", "status", "cause",
                    "paymentType", "paymentMeanNumber", "billId").stream().map(k -> body.get(k).getAsString()).collect(Collectors.joining(" ")));
            // effectiveDate is expected X3 days ahead. The later now() falls slightly less than X3
            // whole days before it, and adding a minute keeps DAYS.between from truncating the
            // result to X3 - 1.
            assertEquals(cf("X3"), DAYS.between(ZonedDateTime.now(), ZonedDateTime.parse(body.get("effectiveDate").getAsString()).plusMinutes(1)));
            // The audit text is searched as raw text: the prefix with the system actor and
            // notification type, then the bill id and mobility account id built from the fixture
            // key.
            assertTrue(audit.contains("AUDIT_SIS|{\"actorId\":\"SYS\",\"type\":\"UNPAID_REGULARIZED_NOTIFICATION\""), audit);
            assertTrue(audit.contains("\"billId\":\"" + data.key + "A\"") && audit.contains("\"mobilityAccountId\":\"MA" + data.key), audit);
        }
    }
}
