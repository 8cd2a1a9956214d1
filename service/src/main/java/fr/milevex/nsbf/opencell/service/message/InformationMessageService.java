/*
 * Builds informational notifications about invoices and billing runs and sends each one through
 * MessageService to a single JMS destination. Each public method fills an InformationMessage with
 * a type and a type-specific data payload, then sends it. Messages about one payer's invoice carry
 * that payer's user reference and a group, with no contacts, and are not standalone. Report and
 * litigation messages are standalone and carry one email contact read from a provider custom
 * field. Provider custom fields also supply thresholds, margins and the base URL for report links.
 * The one-off report path also writes the current time back to the provider as its last
 * notification date.
 */
package fr.milevex.nsbf.opencell.service.message;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.invoiceValidation.AmountValidationParameterEnum;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.message.information.InformationMessage;
import fr.milevex.nsbf.opencell.dto.message.information.InformationMessageChannel;
import fr.milevex.nsbf.opencell.dto.message.information.InformationMessageContact;
import fr.milevex.nsbf.opencell.dto.message.information.InformationMessageGroup;
import fr.milevex.nsbf.opencell.dto.message.information.InformationMessageType;
import fr.milevex.nsbf.opencell.dto.message.information.LitigatedBillInformationMessageData;
import fr.milevex.nsbf.opencell.dto.message.information.MonthlyInvoiceInQuarantineInformationMessageData;
import fr.milevex.nsbf.opencell.dto.message.information.OneOffInvoiceInQuarantineInformationMessageData;
import fr.milevex.nsbf.opencell.dto.message.information.PaymentOrderRejectedMessageData;
import fr.milevex.nsbf.opencell.dto.message.information.UnpaidBillInformationMessageData;
import fr.milevex.nsbf.opencell.dto.message.information.UnpaidRegularizedInformationMessageData;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;
import fr.milevex.nsbf.opencell.util.doubleUtil.DoubleUtil;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.jms.Destination;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.shared.Name;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean, so instances hold only injected services and constants and keep no state from
 * one call to the next.
 */
@Stateless
public class InformationMessageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InformationMessageService.class);

    @Inject
    private MessageService messageService;

    @Inject
    private ProviderService providerService;

    @Inject
    private AuditMessageService auditMessageService;

    /**
     * Key of the provider custom field holding the address that litigation messages are emailed
     * to.
     */
    private final static String LITIGATION_SERVICE_EMAIL = "LITIGATION_SERVICE_EMAIL";
    /**
     * Path appended to the provider's base URL to build the link placed in both quarantine
     * reports.
     */
    private final static String LINK_BILLING_RUN_REPORT = "/opencell/frontend/default/portal/administration/billing/billing-run/list";
    /**
     * Key of the provider custom field holding the base URL that prefixes the report link.
     */
    private final static String BASE_URL = "BASE_URL";
    /**
     * Fallback double used when a ratio, median or margin cannot be computed or is null.
     */
    private static final double ZEROS = 0.0;
    /**
     * Bill type label sent for invoices whose type code is AVOIR.
     */
    private static final String FACTURE_AVOIR = "FACTURE D'AVOIR";
    /**
     * Bill type label sent for invoices whose type code is COM.
     */
    private static final String FACTURE = "FACTURE";

    /**
     * Queue looked up by its global JNDI name; every notify method sends its message to this one
     * destination.
     */
    @Resource(lookup = "java:global/remoteContext/informationQueue")
    private Destination destination;

    /**
     * Sends a BILL_UNPAID message for one invoice, carrying its number, date, amount with tax,
     * currency, the expected suspension date and both the dunning cause and the reject root cause.
     */
    public void notifyUnpaidBill(Invoice invoice, ZonedDateTime suspensionDate, DunningCause cause, RejectReasonCode rootCause) {
        LOGGER.debug("notifyUnpaidBill");

        // A null invoice is logged as a warning and nothing is sent, so callers get no exception.
        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }

        // Build message
        InformationMessage message = new InformationMessage();
        // The payer's user reference identifies who the message is about, because no explicit
        // contact is given.
        message.setUserReference(InvoiceDataUtil.getUserReferencePayer(invoice));
        message.setInformationMessageType(InformationMessageType.BILL_UNPAID);
        message.setGroup(InformationMessageGroup.UNPAID);
        // No contacts and standalone false, unlike the report methods that set one email contact
        // and standalone true.
        message.setContacts(null);
        message.setStandalone(false);

        UnpaidBillInformationMessageData unpaidBillInformationMessageData = new UnpaidBillInformationMessageData();
        unpaidBillInformationMessageData.setBillId(invoice.getInvoiceNumber());
        unpaidBillInformationMessageData.setDispatchDate(invoice.getInvoiceDate());
        unpaidBillInformationMessageData.setExpectedSuspensionDate(suspensionDate);
        unpaidBillInformationMessageData.setAmountWithTax(invoice.getAmountWithTax());
        unpaidBillInformationMessageData.setCurrency(InvoiceDataUtil.getCurrency(invoice));
        unpaidBillInformationMessageData.setCause(cause);
        unpaidBillInformationMessageData.setRootCause(rootCause);

        message.setData(unpaidBillInformationMessageData);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("NotifyUnpaidStatement message:{}", message);
        }

        messageService.send(message, destination);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("no sending auditMessageService.notifyUnpaidBill");
        }        
    }

    /**
     * Sends a standalone BILL_LITIGATION message to the litigation email address configured on the
     * provider, describing the payer and the disputed invoice.
     */
    public void notifyBillLitigation(Invoice invoice) {
        LOGGER.debug("notifyBillLitigation");

        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }

        // Build message
        InformationMessage message = new InformationMessage();
        message.setInformationMessageType(InformationMessageType.BILL_LITIGATION);

        // Unlike the one-off report, this path dereferences the provider without a null check, so
        // a provider must be available.
        Provider provider = providerService.getProvider();
        // The custom field read yields null when blank or empty; that null is still wrapped in the
        // contact below.
        String contact = (String) provider.getCfValueAsNullIfBlankOrEmpty(LITIGATION_SERVICE_EMAIL);

        InformationMessageContact informationMessageContact = new InformationMessageContact(InformationMessageChannel.EMAIL, contact);
        List<InformationMessageContact> contacts = new ArrayList<>(1);
        contacts.add(informationMessageContact);

        message.setContacts(contacts);
        message.setStandalone(true);

        LitigatedBillInformationMessageData litigatedBillInformationMessageData = new LitigatedBillInformationMessageData();

        // The invoice must have a billing account with a name; the title is optional and only its
        // code is sent when present.
        Name billingAccountName = invoice.getBillingAccount().getName();
        litigatedBillInformationMessageData.setMobilityAccountTitlePayer(billingAccountName.getTitle() != null ? billingAccountName.getTitle().getCode() : null);
        litigatedBillInformationMessageData.setMobilityAccountLastNamePayer(billingAccountName.getLastName());
        litigatedBillInformationMessageData.setMobilityAccountFirstNamePayer(billingAccountName.getFirstName());
        litigatedBillInformationMessageData.setSubscriptionId(InvoiceDataUtil.getContractId(invoice));
        litigatedBillInformationMessageData.setMobilityAccountIdPayer(InvoiceDataUtil.getT2UPayer(invoice));
        litigatedBillInformationMessageData.setUserReferencePayer(InvoiceDataUtil.getUserReferencePayer(invoice));
        litigatedBillInformationMessageData.setBillId(invoice.getInvoiceNumber());
        litigatedBillInformationMessageData.setAmountWithTax(invoice.getAmountWithTax());
        // The litigation date is the time the message is built, not a date taken from the invoice.
        litigatedBillInformationMessageData.setLitigationDate(ZonedDateTime.now());


        message.setData(litigatedBillInformationMessageData);

        messageService.send(message, destination);
    }


    /**
     * Sends a standalone QUARANTINED_ONE_OFF_BILL report for a one-off billing run. It derives run
     * totals and a quarantine ratio and stamps the provider with the time of this notification.
     */
    public void notifyOneOffRejectedInvoices(Long quarantinedBillCount, Long validatedBillCountInARun,
                                             BigDecimal negativeBillTotalAmount, BigDecimal positiveBillTotalAmount,
                                             ZonedDateTime billingDate, Long overNegativeThresholdBillCountInTheRun,
                                             Long overPositiveThresholdBillCountInTheRun, ZonedDateTime lastNotificationDate,
                                             ZonedDateTime oldestBillingRunDate, ZonedDateTime maxValidationDate, Provider provider) {
        LOGGER.debug("notify one off rejected invoices");
        // Every null count or amount is replaced by zero so that the sums and the ratio below can
        // be computed.
        if(quarantinedBillCount == null) {
            quarantinedBillCount = 0L;
        }if(validatedBillCountInARun == null) {
            validatedBillCountInARun = 0L;
        }
        if(negativeBillTotalAmount == null) {
            negativeBillTotalAmount = BigDecimal.ZERO;
        }
        if(positiveBillTotalAmount == null) {
            positiveBillTotalAmount = BigDecimal.ZERO;
        }
        if(overPositiveThresholdBillCountInTheRun == null) {
            overPositiveThresholdBillCountInTheRun = 0L;
        }
        if(overNegativeThresholdBillCountInTheRun == null) {
            overNegativeThresholdBillCountInTheRun = 0L;
        }
        // Quarantined bills in the run are those over either threshold; quarantinedBillCount is
        // passed through as its own figure and is not added in.
        Long quarantinedBillCountInTheRun = overNegativeThresholdBillCountInTheRun + overPositiveThresholdBillCountInTheRun;
        InformationMessage message = new InformationMessage();
        message.setInformationMessageType(InformationMessageType.QUARANTINED_ONE_OFF_BILL);

        String contact = null;
        Long threshold = null;
        String baseUrl = null;



        // With no provider, contact, threshold and base URL stay null and the message is still
        // built and sent.
        if (provider != null) {
            contact = (String) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.REPORT_EMAIL.name());
            // The threshold sent with this report is the provider's positive credit note invoice
            // threshold.
            threshold =  (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_THRESHOLD_CREDIT_NOTE_INVOICE.name());
            baseUrl =  (String) provider.getCfValueAsNullIfBlankOrEmpty(BASE_URL);
        }

        InformationMessageContact informationMessageContact = new InformationMessageContact(InformationMessageChannel.EMAIL, contact);
        List<InformationMessageContact> contacts = new ArrayList<>(1);
        contacts.add(informationMessageContact);

        message.setContacts(contacts);
        message.setStandalone(true);

        OneOffInvoiceInQuarantineInformationMessageData oneOffInvoiceInQuarantineInformationMessageData = new OneOffInvoiceInQuarantineInformationMessageData();
        oneOffInvoiceInQuarantineInformationMessageData.setQuarantinedBillCount(quarantinedBillCount);
        oneOffInvoiceInQuarantineInformationMessageData.setQuarantinedBillCountInTheRun(quarantinedBillCountInTheRun);

        // Run total equals quarantined plus validated bills. Example: 3 over negative plus 2 over
        // positive is 5 quarantined, and with 45 validated the total is 50.
        Long totalBillCountInTheRun = quarantinedBillCountInTheRun + validatedBillCountInARun;
        oneOffInvoiceInQuarantineInformationMessageData.setTotalBillCountInTheRun(totalBillCountInTheRun);
        oneOffInvoiceInQuarantineInformationMessageData.setNegativeBillTotalAmount(negativeBillTotalAmount);
        oneOffInvoiceInQuarantineInformationMessageData.setPositiveBillTotalAmount(positiveBillTotalAmount);
        oneOffInvoiceInQuarantineInformationMessageData.setBillingDate(billingDate);
        oneOffInvoiceInQuarantineInformationMessageData.setThreshold(threshold);

        // With the example above this gives 5 / 50 * 100 = 10.0.
        Double quarantinedBillRatioInTheRun = calculateRatioReturnZeroIfNotPossible(quarantinedBillCountInTheRun,totalBillCountInTheRun);
        oneOffInvoiceInQuarantineInformationMessageData.setQuarantinedBillRatioInTheRun(quarantinedBillRatioInTheRun);
        oneOffInvoiceInQuarantineInformationMessageData.setOverPositiveThresholdBillCountInTheRun(overPositiveThresholdBillCountInTheRun);
        oneOffInvoiceInQuarantineInformationMessageData.setOverNegativeThresholdBillCountInTheRun(overNegativeThresholdBillCountInTheRun);
        // The link is the base URL string concatenated with the report path.
        oneOffInvoiceInQuarantineInformationMessageData.setLink(baseUrl + LINK_BILLING_RUN_REPORT);
        // lastNotificationDate is the value passed in by the caller, so the message shows the
        // previous notification time while the provider is stamped with the current one just
        // after.
        oneOffInvoiceInQuarantineInformationMessageData.setLastNotificationDate(lastNotificationDate);
        // Writes to the provider before the message is sent, so the stamp is set even if sending
        // then fails.
        setLastOneOffInvoiceNotificationDate(provider);
        oneOffInvoiceInQuarantineInformationMessageData.setOldestBillingRunDate(oldestBillingRunDate);
        oneOffInvoiceInQuarantineInformationMessageData.setMaxValidationDate(maxValidationDate);

        message.setData(oneOffInvoiceInQuarantineInformationMessageData);

        messageService.send(message, destination);
    }

    /**
     * Returns the percentage quarantinedBill / totalBill * 100, passed to DoubleUtil.roundDouble
     * with 2 as the scale. Null inputs count as 0. A zero total returns 0.0 instead of dividing.
     * Example: 8 of 200 gives 4.0.
     */
    private Double calculateRatioReturnZeroIfNotPossible(Long quarantinedBill, Long totalBill) {
        double quarantinedBillCountDouble = quarantinedBill != null? quarantinedBill.doubleValue() : ZEROS;
        double totalBillCountInTheRunDouble = totalBill != null? totalBill.doubleValue() : ZEROS;
        Double result;
        if(totalBillCountInTheRunDouble != 0) {
            result = DoubleUtil.roundDouble(quarantinedBillCountDouble/totalBillCountInTheRunDouble*100,2);
        }else {
            result = ZEROS;
        }
        return result;
    }

    /**
     * Records the current time in the provider's last one-off invoice notification custom field
     * and persists it through ProviderService; nothing happens for a null provider.
     */
    private void setLastOneOffInvoiceNotificationDate(Provider provider) {
        if(provider != null) {
            provider.setCfValue(AmountValidationParameterEnum.LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE.name(), Date.from(Instant.now()));
            providerService.update(provider);
        }
    }

    /**
     * Sends a standalone QUARANTINED_MONTHLY_BILL report summarizing invoices quarantined in a
     * monthly run for being off the median or over a threshold. Thresholds, the margin and the
     * link come from the provider, which this method fetches itself.
     */
    public void notifyMonthlyRejectedInvoices(Long offMedianBillCount, Long overNegativeThresholdBillCount, Long overPositiveThresholdBillCount,
                                              BigDecimal positiveBillTotalAmount, BigDecimal negativeBillTotalAmount,
                                              ZonedDateTime maxValidationDate, ZonedDateTime billingDate, Double median, Long totalBillCount) {
        LOGGER.debug("notify monthly rejected invoices");

        // Null amounts and counts become zero before the quarantined sum is computed below.
        if(negativeBillTotalAmount == null) {
            negativeBillTotalAmount = BigDecimal.ZERO;
        }
        if(positiveBillTotalAmount == null) {
            positiveBillTotalAmount = BigDecimal.ZERO;
        }
        if(overPositiveThresholdBillCount == null) {
            overPositiveThresholdBillCount = 0L;
        }
        if(overNegativeThresholdBillCount == null) {
            overNegativeThresholdBillCount = 0L;
        }
        if(totalBillCount == null) {
            totalBillCount = 0L;
        }
        if(offMedianBillCount == null) {
            offMedianBillCount = 0L;
        }

        InformationMessage message = new InformationMessage();
        message.setInformationMessageType(InformationMessageType.QUARANTINED_MONTHLY_BILL);

        String contact = null;
        Long negativeThreshold = null ;
        Long positiveThreshold  = null ;
        Double positiveMarginToSend = null;
        String baseUrl = null;

        // Unlike the one-off report, the provider is looked up here and is never updated.
        Provider provider = providerService.getProvider();

        if (provider != null) {
            contact = (String) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.REPORT_EMAIL.name());
            // Both thresholds may stay null when unset; they are sent as 0 through
            // getLongValueOrZeroIfNull.
            negativeThreshold =  (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.NEGATIVE_THRESHOLD.name());
            positiveThreshold =  (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_THRESHOLD.name());
            baseUrl =  (String) provider.getCfValueAsNullIfBlankOrEmpty(BASE_URL);

            // The margin is only derived when a median is given; otherwise positiveMarginToSend
            // stays null and is sent as 0.0.
            if (median != null) {
                String marginType = (String) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_MARGIN_TYPE.name());
                Long margin = (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_MARGIN.name());
                // An unset margin counts as 0, as in the validation.
                if(margin == null) {
                    margin = 0L;
                }
                // With type AMOUNT the margin is an absolute value and is sent as is. Any other
                // type is a percentage of the median. Example: median 40.0 and margin 2 give 0.8.
                if(AmountValidationParameterEnum.AMOUNT.name().equals(marginType)) {
                    positiveMarginToSend = (double)margin;
                }else {
                    positiveMarginToSend = median * (double)margin / 100;
                }
            }
        }

        // The contact may hold a null address when no report email is configured or no provider is
        // found.
        InformationMessageContact informationMessageContact = new InformationMessageContact(InformationMessageChannel.EMAIL, contact);
        List<InformationMessageContact> contacts = new ArrayList<>(1);
        contacts.add(informationMessageContact);

        message.setContacts(contacts);
        message.setStandalone(true);

        // Quarantined bills are the sum of the three rejection categories. Example: 4 off median,
        // 1 over negative and 3 over positive give 8.
        Long quarantinedBillCount = offMedianBillCount + overNegativeThresholdBillCount + overPositiveThresholdBillCount;

        MonthlyInvoiceInQuarantineInformationMessageData monthlyInvoiceInQuarantineInformationMessageData = new MonthlyInvoiceInQuarantineInformationMessageData();
        // The counts and amounts were already defaulted above and pass through unchanged; the
        // wrapper only matters for values that may still be null.
        monthlyInvoiceInQuarantineInformationMessageData.setQuarantinedBillCount(getLongValueOrZeroIfNull(quarantinedBillCount));
        monthlyInvoiceInQuarantineInformationMessageData.setOverNegativeThresholdBillCount(getLongValueOrZeroIfNull(overNegativeThresholdBillCount));
        monthlyInvoiceInQuarantineInformationMessageData.setOverPositiveThresholdBillCount(getLongValueOrZeroIfNull(overPositiveThresholdBillCount));
        monthlyInvoiceInQuarantineInformationMessageData.setOffMedianBillCount(getLongValueOrZeroIfNull(offMedianBillCount));
        monthlyInvoiceInQuarantineInformationMessageData.setPositiveBillTotalAmount(getBigDecimalValueOrZeroIfNull(positiveBillTotalAmount));
        monthlyInvoiceInQuarantineInformationMessageData.setNegativeBillTotalAmount(getBigDecimalValueOrZeroIfNull(negativeBillTotalAmount));
        monthlyInvoiceInQuarantineInformationMessageData.setMaxValidationDate(maxValidationDate);
        monthlyInvoiceInQuarantineInformationMessageData.setBillingDate(billingDate);
        monthlyInvoiceInQuarantineInformationMessageData.setNegativeThreshold(getLongValueOrZeroIfNull(negativeThreshold));
        monthlyInvoiceInQuarantineInformationMessageData.setPositiveThreshold(getLongValueOrZeroIfNull(positiveThreshold));
        // A null median is sent as 0.0.
        monthlyInvoiceInQuarantineInformationMessageData.setPositiveMedian(getDoubleValueOrZeroIfNull(median));
        monthlyInvoiceInQuarantineInformationMessageData.setPositiveMargin(getDoubleValueOrZeroIfNull(positiveMarginToSend));
        monthlyInvoiceInQuarantineInformationMessageData.setLink(baseUrl + LINK_BILLING_RUN_REPORT);
        // The total is taken from the caller, not computed from the categories, so the ratio below
        // is the quarantined share of that total.
        monthlyInvoiceInQuarantineInformationMessageData.setTotalBillCount(getLongValueOrZeroIfNull(totalBillCount));
        // The previous billing run date field receives the same billingDate passed in.
        monthlyInvoiceInQuarantineInformationMessageData.setPreviousBillingRunDate(billingDate);
        // With 8 quarantined of a total of 200 this gives 4.0; a total of 0 gives 0.0.
        Double quarantinedBillRatio = calculateRatioReturnZeroIfNotPossible(quarantinedBillCount,totalBillCount);
        monthlyInvoiceInQuarantineInformationMessageData.setQuarantinedBillRatio(getDoubleValueOrZeroIfNull(quarantinedBillRatio));

        message.setData(monthlyInvoiceInQuarantineInformationMessageData);

        messageService.send(message, destination);
    }

    /**
     * Used so that report fields never carry a null amount.
     */
    private BigDecimal getBigDecimalValueOrZeroIfNull(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * Maps null to 0.0 and otherwise returns the same numeric value.
     */
    private Double getDoubleValueOrZeroIfNull(Double value) {
        return value != null ? value.doubleValue() : ZEROS;
    }

    /**
     * Maps null to 0 and otherwise returns the same numeric value.
     */
    private Long getLongValueOrZeroIfNull(Long value) {
        return value != null ? value.longValue() : 0;
    }

    /**
     * Sends a PAYMENT_ORDER_REJECTED message for one payer's invoice, with the payer's email, the
     * invoice number, amount, date, bill type, billed month and the rejection cause, label and
     * date.
     */
    public void notifyPaymentOrderRejected(Invoice invoice, String rejectionPaymentOrderCause, String rejectionPaymentOrderLabel, Date rejectionPaymentOrderDate) {
        LOGGER.debug("notifyPaymentOrderRejected");

        // A null invoice is logged as a warning and nothing is sent.
        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }

        // Build message
        InformationMessage message = new InformationMessage();
        message.setUserReference(InvoiceDataUtil.getUserReferencePayer(invoice));
        message.setInformationMessageType(InformationMessageType.PAYMENT_ORDER_REJECTED);
        // Grouped under MOBILITY_ACCOUNT rather than UNPAID, with no contacts and standalone false
        // like the other per-payer messages.
        message.setGroup(InformationMessageGroup.MOBILITY_ACCOUNT);
        message.setContacts(null);
        message.setStandalone(false);

        PaymentOrderRejectedMessageData paymentOrderRejectedMessageData = new PaymentOrderRejectedMessageData();
        paymentOrderRejectedMessageData.setMobilityAccountAdressMail(InvoiceDataUtil.getMailAdressePayer(invoice));
        paymentOrderRejectedMessageData.setBillId(invoice.getInvoiceNumber());
        paymentOrderRejectedMessageData.setAmountWithTax(invoice.getAmountWithTax());
        // The invoice date must be set; it is read as an instant and shown in the Europe/Paris
        // zone.
        ZonedDateTime billingDate = ZonedDateTime.ofInstant(invoice.getInvoiceDate().toInstant(), ZoneId.of("Europe/Paris"));
        paymentOrderRejectedMessageData.setBillingDate(billingDate);
        // Only COM and AVOIR type codes set a bill type label; any other code leaves it unset. The
        // invoice must have an invoice type.
        if (InvoiceTypeCode.COM.name().equals(invoice.getInvoiceType().getCode())) {
            paymentOrderRejectedMessageData.setBillType(FACTURE);
        } else if (InvoiceTypeCode.AVOIR.name().equals(invoice.getInvoiceType().getCode())) {
            paymentOrderRejectedMessageData.setBillType(FACTURE_AVOIR);
        }

        // The billed month is the month before the invoice date in Paris time. Example: an invoice
        // dated any day in March gives February.
        LocalDate invoiceDate = LocalDate.ofInstant(invoice.getInvoiceDate().toInstant(), ZoneId.of("Europe/Paris")).minusMonths(1);
        // Formatted with the French locale as the full month name, a comma and the year, so
        // February appears as "février," followed by the year.
        String monthAndYear = invoiceDate.format(DateTimeFormatter.ofPattern("MMMM, yyyy", Locale.FRENCH));
        paymentOrderRejectedMessageData.setBillMonthDate(monthAndYear);
        paymentOrderRejectedMessageData.setRejectionPaymentOrderCause(rejectionPaymentOrderCause);
        paymentOrderRejectedMessageData.setRejectionPaymentOrderLabel(rejectionPaymentOrderLabel);
        // rejectionPaymentOrderDate must not be null, since toInstant is called on it before it is
        // converted to Paris time.
        paymentOrderRejectedMessageData.setRejectionPaymentOrderDate(ZonedDateTime.ofInstant(rejectionPaymentOrderDate.toInstant(), ZoneId.of("Europe/Paris")));
        message.setData(paymentOrderRejectedMessageData);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("notifyPaymentOrderRejected message:{}", message);
        }

        messageService.send(message, destination);
    }

    /**
     * Sends an UNPAID_REGULARIZED message telling that an unpaid invoice has been settled, with
     * its number, date, amount, currency and the expected reactivation date.
     */
    public void notifyUnpaidRegularized(Invoice invoice, ZonedDateTime reactivationDate) {
        LOGGER.debug("notifyUnpaidRegularized");

        // A null invoice is logged as a warning and nothing is sent.
        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }

        // Build message
        InformationMessage message = new InformationMessage();
        message.setUserReference(InvoiceDataUtil.getUserReferencePayer(invoice));
        message.setInformationMessageType(InformationMessageType.UNPAID_REGULARIZED);
        message.setContacts(null);
        // Uses the same UNPAID group as notifyUnpaidBill, with no contacts and standalone false.
        message.setGroup(InformationMessageGroup.UNPAID);
        message.setStandalone(false);

        UnpaidRegularizedInformationMessageData unpaidRegularizedInformationMessageData = new UnpaidRegularizedInformationMessageData();
        unpaidRegularizedInformationMessageData.setBillId(invoice.getInvoiceNumber());
        unpaidRegularizedInformationMessageData.setDispatchDate(invoice.getInvoiceDate());
        unpaidRegularizedInformationMessageData.setAmountWithTax(invoice.getAmountWithTax());
        unpaidRegularizedInformationMessageData.setCurrency(InvoiceDataUtil.getCurrency(invoice));
        // The reactivation date passed in is sent as the expected regularized date.
        unpaidRegularizedInformationMessageData.setExpectedRegularizedDate(reactivationDate);

        message.setData(unpaidRegularizedInformationMessageData);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("notifyUnpaidRegularized message:{}", message);
        }

        messageService.send(message, destination);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("no sending auditMessageService.notifyUnpaidRegularized");
        }        
    }

}
