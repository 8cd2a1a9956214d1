/*
 * Builds billing notifications and publishes them to a JMS topic: one when a validated invoice is
 * created, and one when an invoice's payment status changes. The constructor resolves the PDF
 * directory once, and notifyNewInvoice joins the invoice's PDF file name onto it. Both
 * notifications go through MessageService to the injected billing destination, and afterwards each
 * logs a text returned by AuditMessageService. The status notification reloads the invoice by id.
 * When no matching date is known yet, it may poll the account operation service for matching
 * amounts before it picks a payment date.
 */
package fr.milevex.nsbf.opencell.service.message;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.message.billing.NewInvoiceMessage;
import fr.milevex.nsbf.opencell.dto.message.billing.UpdateInvoiceStatusMessage;
import fr.milevex.nsbf.opencell.dto.util.FilesUtil;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;
import fr.milevex.nsbf.opencell.util.billing.MatchingAmountUtil;
import fr.milevex.nsbf.opencell.util.billing.RecordedInvoiceUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;
import fr.milevex.nsbf.opencell.util.notification.InvoiceStatusNotificationUtil;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.jms.Destination;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.payments.PaymentHistory;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Stateless
public class BillingMessageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BillingMessageService.class);
    private static final String OPENCELL_INVOICE_PATH_PROPERTY = "OPENCELL_INVOICE_PATH";
    /**
     * Directory used to build the bill path. It stays null when none of the constructor's sources
     * supplies a value, and then notifyNewInvoice sends no bill path at all.
     */
    private String invoicePath;

    @Inject
    private MessageService messageService;

    @Inject
    private AuditMessageService auditMessageService;

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private AccountOperationService accountOperationService;

    @Resource(lookup = "java:global/remoteContext/billingTopic")
    private Destination destination;

    /**
     * Resolves invoicePath by priority: the S3 PDF directory when storage is S3, otherwise the
     * environment variable, otherwise the system property of the same name. A blank value falls
     * through to the next source.
     */
    public BillingMessageService()
    {
        if (FilesUtil.isStorageTypeS3()) {
            invoicePath = FilesUtil.getInvoicePdfDir();
        } else if (StringUtils.hasText(System.getenv(OPENCELL_INVOICE_PATH_PROPERTY))) {
            invoicePath = System.getenv(OPENCELL_INVOICE_PATH_PROPERTY);
        } else if (StringUtils.hasText(System.getProperty(OPENCELL_INVOICE_PATH_PROPERTY))) {
            invoicePath = System.getProperty(OPENCELL_INVOICE_PATH_PROPERTY);
        } else {
            LOGGER.error("Invoice Path is empty!");
        }

        LOGGER.debug("invoicePath = {}", invoicePath);
    }

    public void notifyNewInvoice(Invoice invoice) {
        LOGGER.debug("notifyNewInvoice");
        if (invoice == null) {
            LOGGER.warn("Invoice creation can not be notified: invoice is empty");
            return;
        }

        // Only VALIDATED invoices are announced. The status must be non-null because equals is
        // called on it.
        if (!invoice.getStatus().equals(InvoiceStatusEnum.VALIDATED)) {
            LOGGER.warn("Invoice status is not valid {}: invoice {} ", invoice.getStatus(), invoice.getInvoiceNumber());
            return;
        }

        NewInvoiceMessage message = new NewInvoiceMessage();
        LOGGER.info("Invoice creation will be notified: invoiceNumber={} with status={}",
                invoice.getInvoiceNumber(),
                invoice.getStatus());
        message.setContractId(InvoiceDataUtil.getContractId(invoice));
        message.setBillId(invoice.getInvoiceNumber());
        message.setUserReferenceHolder(InvoiceDataUtil.getUserReferenceHolder(invoice));
        message.setUserReferencePayer(InvoiceDataUtil.getUserReferencePayer(invoice));
        message.setDispatchDate(invoice.getInvoiceDate());
        message.setDueDate(invoice.getDueDate());
        // The billing period is set only for COM invoices attached to a billing run. It covers the
        // whole calendar month before the run's last transaction. Example: a last transaction on
        // day 15 of month 3 gives periodEnd on the last day of month 2 and periodStart on day 1 of
        // month 2.
        if (invoice.getBillingRun() != null &&
                invoice.getInvoiceType() != null &&
                invoice.getInvoiceType().getCode() != null &&
                InvoiceTypeCode.COM.name().equals(invoice.getInvoiceType().getCode())) {
            Date aLastTransactionDate = invoice.getBillingRun().getLastTransactionDate();
            // Without a last transaction date, the current time is used, so the period becomes the
            // month before today.
            if (aLastTransactionDate == null) {
                aLastTransactionDate = new Date();
            }
            ZonedDateTime lastTransactionDate = ZonedDateTime.ofInstant(aLastTransactionDate.toInstant(), ZoneId.systemDefault());
            ZonedDateTime periodEnd = lastTransactionDate.minus(1, ChronoUnit.MONTHS)
                    .with(TemporalAdjusters.lastDayOfMonth());
            ZonedDateTime periodStart = periodEnd.with(TemporalAdjusters.firstDayOfMonth());
            // The start is forced to the beginning of its day with 0 ms, and the end to the end of
            // its day with 999 ms, so both boundary days are fully included.
            message.setBillingPeriodStart(DateUtils.setDateToStartOfDay(DateUtils.setMilliSecondsToDate(Date.from(periodStart.toInstant()),0)));
            message.setBillingPeriodEnd(DateUtils.setDateToEndOfDay(DateUtils.setMilliSecondsToDate(Date.from(periodEnd.toInstant()),999)));
        }

        message.setStatus(invoice.getStatus());
        message.setAmountWithTax(invoice.getAmountWithTax());
        message.setCurrency(InvoiceDataUtil.getCurrency(invoice));
        message.setInvoiceTypeCode(invoice.getInvoiceType().getCode());
        // The bill path is added only when invoicePath has text, so an unresolved directory never
        // yields a path built from "null".
        if (StringUtils.hasText(invoicePath)) {
            LOGGER.debug("invoicePath:{}", invoicePath);
            // Use always the OS FileSeparator
            message.setBillPath(invoicePath + File.separatorChar + invoice.getPdfFilename());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("NotifyNewInvoice message:{}", message);
        }
        // The message is published before the audit text is built and logged.
        messageService.send(message, destination);

        String auditMessage = auditMessageService.notifyNewInvoice(InvoiceDataUtil.getContractId(invoice), invoice.getInvoiceNumber(), invoice.getAmountWithTax(), InvoiceDataUtil.getUserReferencePayer(invoice));
        LOGGER.info(auditMessage);
    }

    /**
     * Reads the payment status from the passed invoice, both for the gate and for the message
     * status. The contract id, user references, recorded invoice and payment histories come from
     * the reloaded copy.
     */
    public void notifyNewInvoiceStatus(Invoice invoice) {
        LOGGER.debug("notifyNewInvoiceStatus");
        if (invoice == null) {
            LOGGER.warn("Invoice creation can not be notified: invoice is empty");
            return;
        }

        Invoice invoiceToTreat = invoiceService.findById(invoice.getId(), true);

        // Marks the reloaded copy UNPAID in memory, based on its payment status and its
        // UNPAID_DATE custom field. The check below reads the passed invoice, so this change does
        // not affect the gate.
        if (InvoiceStatusNotificationUtil.isToChangeToUnpaidStatus(invoiceToTreat.getPaymentStatus(), invoiceToTreat.getCfValueAsNullIfBlankOrEmpty("UNPAID_DATE"))) {
            invoiceToTreat.setPaymentStatus(InvoicePaymentStatusEnum.UNPAID);
        }

        if (!InvoiceStatusNotificationUtil.isUpdateNotificationStatus(invoice.getPaymentStatus())) {
            LOGGER.debug("Invoice PaymentStatus {} update can not be notified. It's different of UNPAID, PAID, REFUNDED or ABANDONED", invoice.getPaymentStatus());
            return;
        }

        LOGGER.info("Invoice status update will be notified: invoiceNumber={} with paymentStatus={}",
                invoice.getInvoiceNumber(),
                invoice.getPaymentStatus());

        UpdateInvoiceStatusMessage message = new UpdateInvoiceStatusMessage();
        message.setContractId(InvoiceDataUtil.getContractId(invoiceToTreat));
        message.setBillId(invoice.getInvoiceNumber());
        message.setStatus(invoice.getPaymentStatus());
        message.setUserReferenceHolder(InvoiceDataUtil.getUserReferenceHolder(invoiceToTreat));
        message.setUserReferencePayer(InvoiceDataUtil.getUserReferencePayer(invoiceToTreat));

        RecordedInvoice recordedInvoice = invoiceToTreat.getRecordedInvoice();
        // The payment mean reference is the method name of the payment history with the latest
        // operation date. Null entries and entries without a method name or an operation date are
        // ignored. It is null when none qualify.
        if (recordedInvoice != null && ListUtil.checkIfListHasAtLeastOneElement(recordedInvoice.getPaymentHistories())) {
            message.setPaymentMeanReference(
                    recordedInvoice
                            .getPaymentHistories()
                            .stream()
                            .filter(ph -> ph != null
                                    && !StringUtils.isEmpty(ph.getPaymentMethodName())
                                    && ph.getOperationDate() != null)
                            .max(Comparator.comparing(PaymentHistory::getOperationDate))
                            .map(PaymentHistory::getPaymentMethodName)
                            .orElse(null)
            );
        }

        // The payment date takes the first value present: the most recent matching date on the
        // recorded invoice, then the matching date found after polling, then the invoice's payment
        // status date, then the current time.
        if (InvoiceStatusNotificationUtil.hasPaymentDate(invoice.getPaymentStatus())) {
            Date matchingDate = MatchingAmountUtil.getMostRecentMatchingDateFromRecordedInvoice(recordedInvoice);
            Date matchingDateAfterReload = null;
            RecordedInvoice recordedInvoiceReloaded = null;
            // Polling runs at most 5 cycles, each a 500 ms pause followed by a reload, so it waits
            // about 2.5 s at most. It stops early once the reloaded invoice has matching amounts.
            // matchingDateAfterReload stays null inside the loop because it is assigned only
            // afterwards. If the recorded invoice or its id is null, the loop counts to 5 without
            // sleeping or reloading.
            if (matchingDate == null) {
                int cycleProcess = 0;
                while (!ListUtil.checkIfListHasAtLeastOneElement(RecordedInvoiceUtil.getMatchingAmounts(recordedInvoiceReloaded)) && matchingDateAfterReload == null  && cycleProcess < 5) {
                    cycleProcess++;
                    if (recordedInvoice != null && recordedInvoice.getId() != null) {
                        LOGGER.debug("call accountOperationService.findById");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            LOGGER.warn("InterruptedException...");
                            // Restores the interrupt flag so callers can still see it, and stops
                            // polling with whatever reload already happened.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        recordedInvoiceReloaded = (RecordedInvoice) accountOperationService.findById(recordedInvoice.getId(), true);
                    }
                }
                // Taken from the last reload only. It is null when no reload took place or the
                // reload had no matching date.
                matchingDateAfterReload = MatchingAmountUtil.getMostRecentMatchingDateFromRecordedInvoice(recordedInvoiceReloaded);
            }
            LOGGER.info("*****matchingDate= {}, *****matchingDateAfterReload = {}, *****invoice.getPaymentStatusDate() = {}", matchingDate, matchingDateAfterReload, invoice.getPaymentStatusDate());
            // Example: matchingDate is null and the reload returns matching date D, so D is used.
            // If both are null and there is no payment status date, the current time is used.
            Date aPaymentDate = (matchingDate != null)
                    ? matchingDate
                    : (
                            matchingDateAfterReload != null )
                        ? matchingDateAfterReload
                            : (invoice.getPaymentStatusDate() != null) ? invoice.getPaymentStatusDate() : new Date();
            message.setPaymentDate(aPaymentDate);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("NotifyNewInvoiceStatus message:{}", message);
        }
        messageService.send(message, destination);

        // The audit uses the passed invoice's number, payment status and payer reference.
        String auditMessage = auditMessageService.notifyNewInvoiceStatus(invoice.getInvoiceNumber(), invoice.getPaymentStatus(), InvoiceDataUtil.getUserReferencePayer(invoice));
        LOGGER.info(auditMessage);
    }
}
