/*
 * Calls each audit notification of AuditMessageService once with fixed arguments and checks the
 * string it returns. The string must be AUDIT_SIS| followed by a JSON object. Its actorId, type,
 * subscriptionId, billId and accountId, plus its payload entry count, must equal an expected
 * summary. The single test boots the platform itself before fetching the bean.
 */
package fr.milevex.nsbf.opencell.service.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.milevex.nsbf.opencell.dto.dunning.ClosureReasonEnum;
import fr.milevex.nsbf.opencell.dto.message.audit.AuditType;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cyberix.boot.Platform;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.junit.jupiter.api.Test;

/** Every audit notification returns its AUDIT_SIS line. */
class AuditMessageServiceTest {

    /** actorId type subscriptionId billId accountId and the payload size, checked to be an AUDIT_SIS line. */
    private static String summary(String line) {
        // Checking the start also requires actorId to be the first key written.
        assertTrue(line.startsWith("AUDIT_SIS|{\"actorId\":"), line);
        JsonObject json = JsonParser.parseString(line.substring("AUDIT_SIS|".length())).getAsJsonObject();
        // Gson's get returns Java null for a missing key, so every one of the five keys must be
        // present, even as a JSON null, which is shown as -. For example, notifySDD gives "SYS
        // SDD_ORDER_PREPARED - B A 1": actor SYS, no subscription, bill B, account A, one payload
        // entry.
        return Stream.of("actorId", "type", "subscriptionId", "billId", "accountId").map(k -> json.get(k).isJsonNull() ? "-" : json.get(k).getAsString())
                .collect(Collectors.joining(" ")) + " " + json.getAsJsonObject("payload").size();
    }

    @Test
    void everyNotificationGivesItsAuditLine() {
        Platform.boot();
        AuditMessageService audit = Platform.bean(AuditMessageService.class);
        BigDecimal m = new BigDecimal("12.50");
        ZonedDateTime zoned = ZonedDateTime.now();
        DunningCause other = DunningCause.OTHER;
        // Each row pairs a call's returned line with its expected summary. "agent" appears as the
        // actor only where the call takes an agent argument; the other calls report SYS.
        String[][] cases = {
            { audit.notifySubscriptionCreation("C", "A"), "SYS BILLING_ACCOUNT_CREATED C - A 0" },
            { audit.notifySDD("B", m, "A"), "SYS SDD_ORDER_PREPARED - B A 1" },
            { audit.notifySCT("B", m, "A"), "SYS SCT_ORDER_PREPARED - B A 1" },
            { audit.notifyExceptionalTransfer("B", m, "NAV", "C", "PM"), "SYS INVOICE_CREDIT_EXECUTED C B NAV 3" },
            { audit.notifyNewInvoiceStatus("B", InvoicePaymentStatusEnum.PAID, "A"), "SYS INVOICE_STATUS_UPDATED - B A 1" },
            { audit.notifyNewInvoice("C", "B", m, "A"), "SYS INVOICE_GENERATED C B A 1" },
            { audit.notifyOpenWorkflow("C", "B", "A", other, RejectReasonCode.NO_MANDATE), "SYS DUNNING_OPENED C B A 2" },
            { audit.notifyCloseWorkflow("C", "B", ClosureReasonEnum.REGULARIZED, "A"), "SYS DUNNING_CLOSED C B A 1" },
            { audit.notifyImmediateCreditNote("agent", "C", "MA", m, "why", "what", "A"), "agent CREDIT_CREATED C - A 4" },
            { audit.notifyReduction("agent", "C", "MA", m, "why", "what", "A"), "agent DISCOUNT_CREATED C - A 4" },
            { audit.notifyUnpaidBill("B", "MA", "MME", "L", "F", new Date(), m, zoned, "A", other, null), "SYS BILL_UNPAID_NOTIFICATION - B A 9" },
            { audit.notifySuspension("B", "MA", "MME", "L", "F", m, zoned, "A", other, null), "SYS BILL_UNPAID_FIRST_REMINDER_NOTIFICATION - B A 8" },
            { audit.notifyTermination("B", "MA", "MME", "L", "F", m, zoned, "A", other, null), "SYS BILL_UNPAID_SECOND_REMINDER_NOTIFICATION - B A 8" },
            { audit.notifyRegularization("B", "MA", "MME", "L", "F", m, "A"), "SYS UNPAID_REGULARIZED_NOTIFICATION - B A 5" },
            { audit.notifyRejectedTransaction("B", "C", "AC04", new Date(), m, "A", AuditType.REJECTION_PAYMENT_ORDER_NOTIFICATION),
                "SYS REJECTION_PAYMENT_ORDER_NOTIFICATION C B A 3" },
            { audit.notifyPaymentCheckCreation("agent", "C", "A", List.of("B"), m, m, "CHK", m), "agent INVOICE_PAYMENT_CHECK C - A 5" },
            { audit.notifyRefundCheckCreation("agent", "C", "B", "NAV", m, m, "CHK", "MME", "L", "F", "rue", "75001", "Paris"),
                "agent INVOICE_REFUND_CHECK C B NAV 9" },
            { audit.notifyCancelPaymentCheck("agent", "C", "A", "B", m, "CHK"), "agent INVOICE_PAYMENT_CHECK_CANCELLED C B A 2" },
            { audit.notifyWriteOffInviceForProfitCreation("agent", "A", "B", m), "agent INVOICE_PROFITS_TRANSFERRED - B A 1" },
        };
        for (String[] c : cases) {
            // The full line is passed as the failure message, so a mismatch shows the whole JSON.
            assertEquals(c[1], summary(c[0]), c[0]);
        }
        // Row 4 (the PAID status) must end with a one-entry payload as its last member. Row 13
        // (regularization) must keep the amount's scale, written as 12.50, not 12.5.
        assertTrue(cases[4][0].endsWith(",\"payload\":{\"invoiceStatus\":\"PAID\"}}") && cases[13][0].contains("\"unpaidInvoiceAmount\":12.50"));
    }
}
