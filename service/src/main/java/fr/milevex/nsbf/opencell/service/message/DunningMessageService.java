/*
 * Publishes dunning status updates to the dunning JMS topic. Each public notify method fixes one
 * DunningStatus and looks up the IBAN and mandate identification of the customer's preferred
 * direct-debit payment method. It then delegates to sendDunningStatusUpdateMessage, which fills
 * the message from the invoice and the arguments and sends it through MessageService. Only
 * notifyContractOpen also logs an audit text, and with a null invoice no method sends anything.
 */
package fr.milevex.nsbf.opencell.service.message;

import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningStatus;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningStatusUpdateMessage;
import fr.milevex.nsbf.opencell.dto.message.dunning.PaymentTypeDunning;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.service.payment.CustomPaymentMethodService;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.jms.Destination;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.payments.DDPaymentMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class DunningMessageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DunningMessageService.class);

    @Inject
    private MessageService messageService;

    @Inject
    private CustomPaymentMethodService customPaymentMethodService;

    @Resource(lookup = "java:global/remoteContext/dunningTopic")
    private Destination destination;

    /**
     * Keys of the map returned by getDDPaymentMethodInformation. When a key is absent, map.get
     * returns null, so the message's payment mean number or payment identification stays null.
     */
    private static final String IBAN = "IBAN";
    private static final String MANDATE = "MANDATE";

    @Inject
    private AuditMessageService auditMessageService;

    /**
     * Sends an OPEN status, then logs the open-workflow audit text. The audit runs only for a
     * non-null invoice, since the send path just warns and returns on null.
     */
    public void notifyContractOpen(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyContractOpen");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.OPEN, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
        if (invoice != null) {
            String auditMessage = auditMessageService.notifyOpenWorkflow(InvoiceDataUtil.getContractId(invoice), invoice.getInvoiceNumber(), InvoiceDataUtil.getUserReferencePayer(invoice), cause, rejectReason);
            LOGGER.info(auditMessage);
        }
    }

    /**
     * Sends NOTICE_DEACTIVATE, the advance notice before a DEACTIVATE update. effectiveDate is
     * passed through unchanged.
     */
    public void notifyFutureContractSuspension(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyFutureContractSuspension");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.NOTICE_DEACTIVATE, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
    }

    /**
     * Sends DEACTIVATE, with no audit text.
     */
    public void notifyContractSuspension(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyContractSuspension");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.DEACTIVATE, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
    }

    /**
     * Sends TERMINATE, with no audit text.
     */
    public void notifyContractTermination(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyContractTermination");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.TERMINATE, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
    }

    /**
     * Sends NOTICE_TERMINATE, the advance notice before a TERMINATE update.
     */
    public void notifyFutureTermination(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyContractTermination");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.NOTICE_TERMINATE, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
    }

    /**
     * Sends REACTIVATE, with no audit text.
     */
    public void notifyContractReactivation(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning) {
        LOGGER.debug("notifyContractReactivation");
        Map<String, String> map = getDDPaymentMethodInformation(invoice);
        sendDunningStatusUpdateMessage(invoice, cause, effectiveDate, DunningStatus.REACTIVATE, rejectReason, paymentTypeDunning, map.get(IBAN), map.get(MANDATE));
    }

    /**
     * Maps the arguments onto the message: rejectReason becomes the root cause, iban the payment
     * mean number, and mandateIdentification the payment identification. The amount with tax and
     * the dispatch date come from the invoice. A null invoice is logged and skipped without
     * sending.
     */
    private void sendDunningStatusUpdateMessage(Invoice invoice, DunningCause cause, ZonedDateTime effectiveDate, DunningStatus status, RejectReasonCode rejectReason, PaymentTypeDunning paymentTypeDunning, String iban, String mandateIdentification) {
        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }

        DunningStatusUpdateMessage message = new DunningStatusUpdateMessage();
        message.setUserReferenceHolder(InvoiceDataUtil.getUserReferenceHolder(invoice));
        message.setUserReferencePayer(InvoiceDataUtil.getUserReferencePayer(invoice));
        message.setContractId(InvoiceDataUtil.getContractId(invoice));
        message.setBillId(invoice.getInvoiceNumber());
        message.setEffectiveDate(effectiveDate);
        message.setCause(cause);
        message.setStatus(status);
        message.setAmountWithTax(invoice.getAmountWithTax());
        message.setDispatchDate(invoice.getInvoiceDate());
        message.setRootCause(rejectReason);
        message.setPaymentType(paymentTypeDunning);
        message.setPaymentMeanNumber(iban);
        message.setPaymentIdentification(mandateIdentification);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Send dunningStatusUpdateMessage message:{}", message);
        }
        messageService.send(message, destination);
    }

    /**
     * Returns an empty map for a null invoice, so callers can call map.get without their own null
     * check. Otherwise both keys are filled only when the customer has a preferred direct-debit
     * method. The invoice's billing account and the method's bank coordinates must be non-null,
     * because they are dereferenced directly.
     */
    private Map<String, String> getDDPaymentMethodInformation(Invoice invoice) {
        if (Objects.isNull(invoice)) {
            return new HashMap<>();
        }
        Map<String, String> map = new HashMap<>();
        //get preferred DDPaymentMethod of customer
        DDPaymentMethod ddPaymentMethod =
                customPaymentMethodService.getPreferredDDPaymentMethodOfCustomer(invoice.getBillingAccount().getCustomerAccount());
        if (!Objects.isNull(ddPaymentMethod)) {
            //get information of IBAN from bankCoordinates of DDPaymentMethod
            map.put(IBAN, ddPaymentMethod.getBankCoordinates().getIban());
            //get information of MandateIdentification from DDPaymentMethod
            map.put(MANDATE, ddPaymentMethod.getMandateIdentification());
        }
        return map;
    }
}
