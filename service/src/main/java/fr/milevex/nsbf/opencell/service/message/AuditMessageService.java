package fr.milevex.nsbf.opencell.service.message;

import static fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory.AFTERSALES;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory.DUNNING;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory.INVOICE;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory.NOTIFICATION;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory.SUBSCRIPTION;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditChannel.BACKOFFICE;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditChannel.SERVER;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.BILLING_ACCOUNT_CREATED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.BILL_UNPAID_FIRST_REMINDER_NOTIFICATION;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.BILL_UNPAID_NOTIFICATION;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.BILL_UNPAID_SECOND_REMINDER_NOTIFICATION;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.CREDIT_CREATED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.DISCOUNT_CREATED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.DUNNING_CLOSED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.DUNNING_OPENED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_CREDIT_EXECUTED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_GENERATED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_PAYMENT_CHECK;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_PAYMENT_CHECK_CANCELLED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_PROFITS_TRANSFERRED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_REFUND_CHECK;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.INVOICE_STATUS_UPDATED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.SCT_ORDER_PREPARED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.SDD_ORDER_PREPARED;
import static fr.milevex.nsbf.opencell.dto.message.audit.AuditType.UNPAID_REGULARIZED_NOTIFICATION;
import static fr.milevex.nsbf.opencell.util.constant.audit.AuditKeyUtil.*;

import fr.milevex.nsbf.opencell.dto.dunning.ClosureReasonEnum;
import fr.milevex.nsbf.opencell.dto.message.audit.AuditCategory;
import fr.milevex.nsbf.opencell.dto.message.audit.AuditChannel;
import fr.milevex.nsbf.opencell.dto.message.audit.AuditMessage;
import fr.milevex.nsbf.opencell.dto.message.audit.AuditType;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.billing.InvoicePaymentStatusEnum;

/**
 * Builds audit events and turns each into JSON through MessageService. Every public method returns
 * that string and nothing here sends it. The bean holds no per-call state, so each call assembles
 * its own message from its arguments.
 */
@Stateless
public class AuditMessageService {

    /**
     * Actor ID used for every SERVER-channel event. Only BACKOFFICE-channel methods take the actor
     * from their caller.
     */
    private static final String SYS = "SYS";

    @Inject
    private MessageService messageService;

    /**
     * Helper method to create an AuditMessage with common attributes.
     *
     * @param actorId The actor performing the action.
     * @param type The type of the audit event.
     * @param auditChannel The channel where the event occurred.
     * @param subscriptionId The subscription ID.
     * @param billId The billing ID.
     * @param category The category of the event.
     * @param accountId The account ID associated with the event.
     * @return A fully populated AuditMessage object.
     */
    private AuditMessage createAuditMessage(String actorId, AuditType type, AuditChannel auditChannel,
                                            String subscriptionId, String billId, AuditCategory category, String accountId) {
        // Shared header for every event. subscriptionId, billId and accountId are all Strings
        // passed by position, so swapping two of them at a call site still compiles but files the
        // event under the wrong key. A null for any of them is passed on as is, since nothing here
        // checks it.
        AuditMessage auditMessage = new AuditMessage();
        auditMessage.setActorId(actorId);
        auditMessage.setType(type);
        auditMessage.setChan(auditChannel);
        auditMessage.setSubscriptionId(subscriptionId);
        auditMessage.setBillId(billId);
        auditMessage.setCategory(category);
        auditMessage.setAccountId(accountId);
        // The trace ID is set to the same fixed value for every message, so it does not tell one
        // request from another.
        auditMessage.setTraceId("");
        // Placeholder payload only. Every public method in this class replaces it before
        // serializing, so entries added here would be lost.
        Map<String, Object> payload = new HashMap<>();
        auditMessage.setPayload(payload);
        return auditMessage;
    }

    /**
     * Notifies the audit service of a new subscription creation.
     *
     * @param contractId The contract ID associated with the subscription.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifySubscriptionCreation(String contractId, String accountId) {
        // The contract ID goes into the subscription slot and no bill is attached. The type is
        // BILLING_ACCOUNT_CREATED even though the category is SUBSCRIPTION.
        AuditMessage auditMessage = createAuditMessage(SYS, BILLING_ACCOUNT_CREATED, SERVER, contractId, null, SUBSCRIPTION,
                accountId);
        // This event carries no payload keys. All of its meaning is in the header fields.
        Map<String, Object> payload = new HashMap<>();

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a SEPA Direct Debit (SDD) order preparation.
     *
     * @param billId The billing ID.
     * @param amount The amount of the debit order.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifySDD(String billId, BigDecimal amount, String accountId) {
        // A bill-level event with no subscription attached. It differs from notifySCT only in its
        // type and in the payload key that holds the amount.
        AuditMessage auditMessage = createAuditMessage(SYS, SDD_ORDER_PREPARED, SERVER, null, billId, INVOICE, accountId);
        Map<String, Object> payload = new HashMap<>();
        // The debit amount goes under the debit-order key. SCT and exceptional transfers use the
        // payment-order key instead, so consumers can tell the two directions apart by key.
        payload.put(getDebitOrderAmount(), amount);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a SEPA Credit Transfer (SCT) order preparation.
     *
     * @param billId The billing ID.
     * @param amount The amount of the payment order.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifySCT(String billId, BigDecimal amount, String accountId) {
        AuditMessage auditMessage = createAuditMessage(SYS, SCT_ORDER_PREPARED, SERVER, null, billId, INVOICE, accountId);
        Map<String, Object> payload = new HashMap<>();
        payload.put(getPaymentOrderAmount(), amount);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of an exceptional transfer.
     *
     * @param billId The billing ID.
     * @param amount The amount of the payment order.
     * @param navigoConnectId The Navigo Connect ID.
     * @param contractId The contract ID.
     * @param paymentMeanId The payment mean ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyExceptionalTransfer(String billId, BigDecimal amount, String navigoConnectId, String contractId,
                                            String paymentMeanId) {
        // Here the Navigo Connect ID fills the account slot of the header instead of a billing
        // account ID.
        AuditMessage auditMessage = createAuditMessage(SYS, INVOICE_CREDIT_EXECUTED, SERVER, contractId, billId, INVOICE,
                navigoConnectId);

        Map<String, Object> payload = new HashMap<>();
        payload.put(getPaymentOrderAmount(), amount);
        // The payment date is the moment this message is built, in the JVM's default time zone. It
        // is not a date passed in by the caller.
        payload.put(getPaymentDate(), ZonedDateTime.now());
        payload.put(getPaymentMeanId(), paymentMeanId);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a new invoice status.
     *
     * @param billId The billing ID.
     * @param invoiceStatusEnum The status of the invoice.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyNewInvoiceStatus(String billId, InvoicePaymentStatusEnum invoiceStatusEnum, String accountId) {
        // The enum is stored as is. Its JSON form depends on how MessageService serializes enums.
        AuditMessage auditMessage = createAuditMessage(SYS, INVOICE_STATUS_UPDATED, SERVER, null, billId, INVOICE, accountId);
        Map<String, Object> payload = new HashMap<>();
        payload.put(getInvoiceStatus(), invoiceStatusEnum);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a new invoice generation.
     *
     * @param contractId The contract ID.
     * @param billId The billing ID.
     * @param amount The amount of the invoice.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyNewInvoice(String contractId, String billId, BigDecimal amount, String accountId) {
        AuditMessage auditMessage = createAuditMessage(SYS, INVOICE_GENERATED, SERVER, contractId, billId, INVOICE, accountId);
        Map<String, Object> payload = new HashMap<>();
        payload.put(getInvoiceAmount(), amount);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that the unpaid workflow process has opened a dunning.
     *
     * @param contractId The contract ID associated with the unpaid invoice.
     * @param billId The billing ID associated with the unpaid invoice.
     * @param accountId The account ID associated with the unpaid invoice.
     * @param cause The cause of the unpaid invoice.
     * @param rootCause The root cause of the unpaid invoice.
     * @return The JSON representation of the audit message.
     */
    public String notifyOpenWorkflow(String contractId, String billId, String accountId, final DunningCause cause,
                                     final RejectReasonCode rootCause) {
        AuditMessage auditMessage = createAuditMessage(SYS, DUNNING_OPENED, SERVER, contractId, billId, DUNNING, accountId);
        // The capacity hint matches the two keys below. A null cause or root cause is kept as an
        // entry with a null value, not dropped.
        Map<String, Object> payload = new HashMap<>(2);
        payload.put(getUnpaidCause(), cause);
        payload.put(getUnpaidRootCause(), rootCause);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that the unpaid workflow has been closed.
     *
     * @param contractId The contract ID associated with the unpaid invoice.
     * @param billId The billing ID associated with the unpaid invoice.
     * @param closureReason The reason for closing the unpaid workflow.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyCloseWorkflow(String contractId, String billId, ClosureReasonEnum closureReason, String accountId) {

        AuditMessage auditMessage = createAuditMessage(SYS, DUNNING_CLOSED, SERVER, contractId, billId, DUNNING, accountId);

        // One entry only: the reason the dunning was closed.
        Map<String, Object> payload = new HashMap<>(1);
        payload.put(getDunningClosedCause(), closureReason);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of an immediate credit note.
     *
     * @param actorId The actor performing the action.
     * @param contractId The contract ID.
     * @param T2UPayerId The T2U payer ID.
     * @param amount The amount of the credit note.
     * @param creditNoteReason The reason for the credit note.
     * @param description The description of the credit note.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyImmediateCreditNote(String actorId, String contractId, String T2UPayerId, BigDecimal amount,
                                            String creditNoteReason, String description, String accountId) {
        // Same header and payload as notifyReduction. Only the event type (CREDIT_CREATED rather
        // than DISCOUNT_CREATED) tells them apart. No bill is attached, and the actor comes from
        // the caller.
        AuditMessage auditMessage = createAuditMessage(actorId, CREDIT_CREATED, BACKOFFICE, contractId, null, AFTERSALES,
                accountId);

        Map<String, Object> payload = createPayloadToReduction(T2UPayerId, amount, creditNoteReason, description);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a reduction.
     *
     * @param actorId The actor performing the action.
     * @param contractId The contract ID.
     * @param T2UPayerId The T2U payer ID.
     * @param amount The amount of the reduction.
     * @param creditNoteReason The reason for the reduction.
     * @param description The description of the reduction.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyReduction(String actorId, String contractId, String T2UPayerId, BigDecimal amount,
                                  String creditNoteReason, String description, String accountId) {
        AuditMessage auditMessage = createAuditMessage(actorId, DISCOUNT_CREATED, BACKOFFICE, contractId, null, AFTERSALES,
                accountId);

        Map<String, Object> payload = createPayloadToReduction(T2UPayerId, amount, creditNoteReason, description);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Creates a payload for a reduction event.
     *
     * @param T2UPayerId The T2U payer ID.
     * @param amount The amount of the reduction.
     * @param creditNoteReason The reason for the reduction.
     * @param description The description of the reduction.
     * @return A map representing the payload.
     */
    private Map<String, Object> createPayloadToReduction(String T2UPayerId, BigDecimal amount, String creditNoteReason,
                                                        String description) {
        // Insertion order is kept, so if the serializer walks the map, the keys come out in the
        // order put here. The T2U payer ID is stored under the billing account key, separately
        // from the accountId in the header.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getBillingAccountId(), T2UPayerId);
        payload.put(getCreditAmount(), amount);
        payload.put(getCreditCause(), creditNoteReason);
        payload.put(getCreditDescription(), description);
        return payload;
    }

    /**
     * Notifies the audit service that the payment for an invoice has failed.
     *
     * @param billId The bill ID.
     * @param T2UPayerId The T2U payer ID.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param invoiceDate The date of the invoice.
     * @param amount The amount of the invoice.
     * @param suspensionDate The scheduled contract suspension date.
     * @param accountId The account ID.
     * @param cause The reason the invoice was not paid.
     * @param rootCause The root cause of the unpaid invoice.
     * @return The JSON representation of the audit message.
     */
    public String notifyUnpaidBill(String billId, String T2UPayerId, String title, String lastName, String firstName,
                                   Date invoiceDate, BigDecimal amount, ZonedDateTime suspensionDate, String accountId,
                                   final DunningCause cause, final RejectReasonCode rootCause) {
        // Dunning notices use the NOTIFICATION category with no subscription. Only the bill ID and
        // account ID go in the header.
        AuditMessage auditMessage = createAuditMessage(SYS, BILL_UNPAID_NOTIFICATION, SERVER, null, billId, NOTIFICATION,
                accountId);

        // The customer identity keys come first because the shared map is built before the
        // notice-specific keys are appended.
        Map<String, Object> payload = createCommonPayloadDunningNotification(T2UPayerId, title, lastName, firstName);
        // Only this notice carries the invoice issue date. It is a java.util.Date, while the
        // suspension date is a ZonedDateTime, so the two may serialize in different formats.
        payload.put(getUnpaidInvoiceIssueDate(), invoiceDate);
        payload.put(getUnpaidInvoiceAmount(), amount);
        payload.put(getScheduledContractSuspensionDate(), suspensionDate);
        payload.put(getUnpaidCause(), cause);
        payload.put(getUnpaidRootCause(), rootCause);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that the contract is scheduled to be suspended.
     *
     * @param billId The bill ID.
     * @param T2UPayerId The T2U payer ID.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param amount The amount of the invoice.
     * @param suspensionDate The scheduled contract suspension date.
     * @param accountId The account ID.
     * @param cause The reason the invoice was not paid.
     * @param rootCause The root cause of the unpaid invoice.
     * @return The JSON representation of the audit message.
     */
    public String notifySuspension(String billId, String T2UPayerId, String title, String lastName, String firstName,
                                   BigDecimal amount, ZonedDateTime suspensionDate, String accountId, final DunningCause cause,
                                   final RejectReasonCode rootCause) {
        // The suspension notice is sent as the first reminder type. Unlike notifyUnpaidBill, it
        // has no issue date.
        AuditMessage auditMessage = createAuditMessage(SYS, BILL_UNPAID_FIRST_REMINDER_NOTIFICATION, SERVER, null, billId,
                NOTIFICATION, accountId);

        Map<String, Object> payload = createCommonPayloadDunningNotification(T2UPayerId, title, lastName, firstName);
        payload.put(getUnpaidInvoiceAmount(), amount);
        payload.put(getScheduledContractSuspensionDate(), suspensionDate);
        payload.put(getUnpaidCause(), cause);
        payload.put(getUnpaidRootCause(), rootCause);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that the contract is scheduled to be terminated.
     *
     * @param billId The bill ID.
     * @param T2UPayerId The T2U payer ID.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param amount The amount of the invoice.
     * @param terminationDate The scheduled contract termination date.
     * @param accountId The account ID.
     * @param cause The reason the invoice was not paid.
     * @param rootCause The root cause of the unpaid invoice.
     * @return The JSON representation of the audit message.
     */
    public String notifyTermination(String billId, String T2UPayerId, String title, String lastName, String firstName,
                                    BigDecimal amount, ZonedDateTime terminationDate, String accountId, final DunningCause cause,
                                    final RejectReasonCode rootCause) {
        // The termination notice is sent as the second reminder type.
        AuditMessage auditMessage = createAuditMessage(SYS, BILL_UNPAID_SECOND_REMINDER_NOTIFICATION, SERVER, null, billId,
                NOTIFICATION, accountId);

        Map<String, Object> payload = createCommonPayloadDunningNotification(T2UPayerId, title, lastName, firstName);
        payload.put(getUnpaidInvoiceAmount(), amount);
        // The termination date replaces the suspension date key. This notice never carries both.
        payload.put(getScheduledContractTerminationDate(), terminationDate);
        payload.put(getUnpaidCause(), cause);
        payload.put(getUnpaidRootCause(), rootCause);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that the unpaid account is regularized.
     *
     * @param billId The bill ID.
     * @param T2UPayerId The T2U payer ID.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param amount The amount of the invoice.
     * @param accountId The account ID.
     * @return The JSON representation of the audit message.
     */
    public String notifyRegularization(String billId, String T2UPayerId, String title, String lastName, String firstName,
                                       BigDecimal amount, String accountId) {
        AuditMessage auditMessage = createAuditMessage(SYS, UNPAID_REGULARIZED_NOTIFICATION, SERVER, null, billId, NOTIFICATION,
                accountId);

        Map<String, Object> payload = createCommonPayloadDunningNotification(T2UPayerId, title, lastName, firstName);
        // A regularization carries only the amount, with no dates or causes.
        payload.put(getUnpaidInvoiceAmount(), amount);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Creates a common payload for dunning notifications.
     *
     * @param T2UPayerId The T2U payer ID.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @return A map representing the common payload.
     */
    private Map<String, Object> createCommonPayloadDunningNotification(String T2UPayerId, String title, String lastName, String firstName) {
        // A fresh, mutable map on every call. Callers append their own keys to it, so returning a
        // shared or unmodifiable map would break them or leak entries between messages.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getMobilityAccountId(), T2UPayerId);
        payload.put(getMobilityAccountTitle(), title);
        payload.put(getMobilityAccountLastName(), lastName);
        payload.put(getMobilityAccountFirstName(), firstName);

        return payload;
    }

    /**
     * Notifies the audit service that an operation has been rejected.
     *
     * @param billId The bill ID.
     * @param contractId The contract ID.
     * @param rejectInfo Information about why the operation was rejected.
     * @param rejectDate The date the operation was rejected.
     * @param amount The amount of the operation.
     * @param accountId The account ID.
     * @param auditType The type of rejection.
     * @return The JSON representation of the audit message.
     */
    public String notifyRejectedTransaction(String billId, String contractId, String rejectInfo, Date rejectDate,
                                            BigDecimal amount, String accountId, AuditType auditType) {
        // The event type comes from the caller, but the channel and category are always SERVER and
        // INVOICE. A null type is passed through unchecked.
        AuditMessage auditMessage = createAuditMessage(SYS, auditType, SERVER, contractId, billId, INVOICE, accountId);

        // Rejection label, then date, then amount. The amount uses the same full-label key as the
        // refund-check and write-off events.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getRejectionPaymentOrderLabel(), rejectInfo);
        payload.put(getRejectionPaymentOrderDate(), rejectDate);
        payload.put(getInvoiceAmountFullLabel(), amount);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a payment check creation.
     *
     * @param actorId The actor performing the action.
     * @param contractId The contract ID.
     * @param accountId The account ID.
     * @param invoiceNumbers The list of invoice numbers.
     * @param invoiceNotSettledAmount The amount of the invoices that are not settled.
     * @param checkAmount The amount of the payment check.
     * @param checkNumber The check number.
     * @param invoiceSettledAmount The amount of the settled invoices.
     * @return The JSON representation of the audit message.
     */
    public String notifyPaymentCheckCreation(String actorId, String contractId, String accountId, List<String> invoiceNumbers,
                                             BigDecimal invoiceNotSettledAmount, BigDecimal checkAmount, String checkNumber, BigDecimal invoiceSettledAmount) {
        // Check events are tied to the contract, not to a single bill. The invoices covered are
        // listed in the payload instead.
        AuditMessage auditMessage = createAuditMessage(actorId, INVOICE_PAYMENT_CHECK, BACKOFFICE, contractId, null, INVOICE,
                accountId);

        Map<String, Object> payload = new LinkedHashMap<>();
        // The list is put into the map as is, not copied here.
        payload.put(getInvoiceNumbers(), invoiceNumbers);
        // The payload order (settled, then not settled) differs from the parameter order, where
        // invoiceNotSettledAmount comes before checkAmount and invoiceSettledAmount comes last.
        // All three are BigDecimal, so a swap at a call site still compiles.
        payload.put(getInvoiceSettledAmount(), invoiceSettledAmount);
        payload.put(getInvoiceNotSettledAmount(), invoiceNotSettledAmount);
        payload.put(getCheckAmount(), checkAmount);
        payload.put(getCheckNumber(), checkNumber);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a refund check creation.
     *
     * @param actorId The actor performing the action.
     * @param contractId The contract ID.
     * @param invoiceNumber The invoice number.
     * @param navigoConnectId The Navigo Connect ID.
     * @param invoiceAmount The amount of the invoice.
     * @param checkAmount The amount of the refund check.
     * @param checkNumber The check number.
     * @param title The title of the customer.
     * @param lastName The last name of the customer.
     * @param firstName The first name of the customer.
     * @param street The street of the customer's address.
     * @param zipCode The zip code of the customer's address.
     * @param city The city of the customer's address.
     * @return The JSON representation of the audit message.
     */
    public String notifyRefundCheckCreation(String actorId, String contractId, String invoiceNumber, String navigoConnectId,
                                            BigDecimal invoiceAmount, BigDecimal checkAmount, String checkNumber, String title, String lastName, String firstName,
                                            String street, String zipCode, String city) {
        // The invoice number fills the bill slot, and the Navigo Connect ID fills the account
        // slot.
        AuditMessage auditMessage = createAuditMessage(actorId, INVOICE_REFUND_CHECK, BACKOFFICE, contractId, invoiceNumber,
                INVOICE, navigoConnectId);

        // The customer fields use the payer-suffixed keys, distinct from the keys used by the
        // dunning notices. The amounts, title, names and address are passed as long runs of
        // same-typed parameters.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getInvoiceAmountFullLabel(), invoiceAmount);
        payload.put(getCheckPaidAmount(), checkAmount);
        payload.put(getCheckNumber(), checkNumber);
        payload.put(getMobilityAccountTitlePayer(), title);
        payload.put(getMobilityAccountLastNamePayer(), lastName);
        payload.put(getMobilityAccountFirstNamePayer(), firstName);
        payload.put(getMobilityAccountAddressStreetPayer(), street);
        payload.put(getMobilityAccountAddressPostalCodePayer(), zipCode);
        payload.put(getMobilityAccountAddressCityPayer(), city);
        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service of a payment check cancellation.
     *
     * @param actorId The actor performing the action.
     * @param contractId The contract ID.
     * @param accountId The account ID.
     * @param invoiceNumber The invoice number.
     * @param checkCanceledAmount The amount of the canceled check.
     * @param checkNumber The check number.
     * @return The JSON representation of the audit message.
     */
    public String notifyCancelPaymentCheck(String actorId, String contractId, String accountId, String invoiceNumber,
                                           BigDecimal checkCanceledAmount, String checkNumber) {
        // The invoice number fills the bill slot of the header.
        AuditMessage auditMessage = createAuditMessage(actorId, INVOICE_PAYMENT_CHECK_CANCELLED, BACKOFFICE, contractId,
                invoiceNumber, INVOICE, accountId);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getCheckCanceledAmount(), checkCanceledAmount);
        payload.put(getCheckNumber(), checkNumber);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }

    /**
     * Notifies the audit service that an invoice has been written off and transferred to profits.
     *
     * @param actorId The ID of the actor performing the action.
     * @param accountId The ID of the billing account.
     * @param invoiceNumber The invoice number.
     * @param invoiceAmount The full amount of the invoice.
     * @return A string representation of the JSON message.
     */
    public String notifyWriteOffInviceForProfitCreation(String actorId, String accountId, String invoiceNumber,
                                                        BigDecimal invoiceAmount) {

        // No contract is attached. The invoice number fills the bill slot.
        AuditMessage auditMessage = createAuditMessage(actorId, INVOICE_PROFITS_TRANSFERRED, BACKOFFICE, null, invoiceNumber,
                INVOICE, accountId);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(getInvoiceAmountFullLabel(), invoiceAmount);

        auditMessage.setPayload(payload);

        return messageService.createJsonMessageFromAuditMessage(auditMessage);
    }
}
