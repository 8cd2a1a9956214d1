/*
 * Turns a rejected direct-debit payment on an invoice into a PaymentOrderRejectedMessage and
 * publishes it on the order topic through MessageService. Payer details come from InvoiceDataUtil,
 * and invoice fields are copied directly. The invoice date, shifted to the Europe/Paris zone,
 * supplies both the billing date and a French month label for the bill. The month label depends on
 * the invoice type. Publishing is asynchronous, so this service returns before the message leaves,
 * and send failures appear only in MessageService's logs.
 */
package fr.milevex.nsbf.opencell.service.message;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.message.order.PaymentOrderRejectedMessage;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.jms.Destination;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class OrderMessageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderMessageService.class);

    /**
     * Bill type label for invoices whose type code is AVOIR, meaning credit notes.
     */
    private static final String FACTURE_AVOIR = "FACTURE D'AVOIR";
    private static final String FACTURE = "FACTURE";

    @Inject
    private MessageService messageService;

    /**
     * Topic on which rejection messages are published, looked up in JNDI at injection time.
     */
    @Resource(lookup = "java:global/remoteContext/orderTopic")
    private Destination destination;

    /**
     * @param invoice                     the invoice which is rejected
     * @param rejectionPaymentOrderCause  the cause of the rejection
     * @param rejectionPaymentOrderLabel  the message sent by the bank for the rejection cause
     * @param rejectionPaymentOrderDate   the rejection date
     */
    public void notifyPaymentOrderRejectedMessage(Invoice invoice, String rejectionPaymentOrderCause, String rejectionPaymentOrderLabel, Date rejectionPaymentOrderDate) {

        // Only the invoice is null-checked; a null invoice date, invoice type or rejection date
        // makes a later toInstant or getCode call throw.
        if (invoice == null) {
            LOGGER.warn("Invoice must not be empty");
            return;
        }
        PaymentOrderRejectedMessage paymentOrderRejectedMessage = new PaymentOrderRejectedMessage();
        paymentOrderRejectedMessage.setUserReferencePayer(InvoiceDataUtil.getUserReferencePayer(invoice));
        paymentOrderRejectedMessage.setMobilityAccountAddressMailPayer(InvoiceDataUtil.getMailAdressePayer(invoice));
        paymentOrderRejectedMessage.setMobilityAccountFirstNamePayer(InvoiceDataUtil.getFirstName(invoice));
        paymentOrderRejectedMessage.setMobilityAccountIdPayer(InvoiceDataUtil.getT2UPayer(invoice));
        paymentOrderRejectedMessage.setMobilityAccountLastNamePayer(InvoiceDataUtil.getLastName(invoice));
        paymentOrderRejectedMessage.setBillId(invoice.getInvoiceNumber());
        paymentOrderRejectedMessage.setAmountWithTax(invoice.getAmountWithTax());
        // The Paris zone fixes the offset carried in the message, and it is the same zone used
        // below to choose the calendar month.
        ZonedDateTime billingDate = ZonedDateTime.ofInstant(invoice.getInvoiceDate().toInstant(), ZoneId.of("Europe/Paris"));
        paymentOrderRejectedMessage.setBillingDate(billingDate);

        InvoiceType invoiceType = invoice.getInvoiceType();
        LocalDate invoiceDate;
        // The type code must equal the enum name exactly; any other code, and not only a regular
        // invoice, takes the FACTURE branch.
        if (invoiceType.getCode().equals(InvoiceTypeCode.AVOIR.name())) {
            paymentOrderRejectedMessage.setBillType(FACTURE_AVOIR);
            invoiceDate = LocalDate.ofInstant(invoice.getInvoiceDate().toInstant(), ZoneId.of("Europe/Paris"));
        } else {
            paymentOrderRejectedMessage.setBillType(FACTURE);
            // A regular invoice is labelled with the month before its date. For example, an
            // invoice dated in March gives February, formatted as "février, " followed by the
            // year. A January invoice rolls back to December of the previous year.
            invoiceDate = LocalDate.ofInstant(invoice.getInvoiceDate().toInstant(), ZoneId.of("Europe/Paris")).minusMonths(1);
        }
        // "MMMM" with Locale.FRENCH gives the full lowercase French month name, so the label reads
        // like "mars, " followed by the four-digit year.
        String monthAndYear = invoiceDate.format(DateTimeFormatter.ofPattern("MMMM, yyyy", Locale.FRENCH));
        paymentOrderRejectedMessage.setBillMonthDate(monthAndYear);

        paymentOrderRejectedMessage.setRejectionPaymentOrderCause(rejectionPaymentOrderCause);
        paymentOrderRejectedMessage.setRejectionPaymentOrderLabel(rejectionPaymentOrderLabel);
        paymentOrderRejectedMessage.setRejectionPaymentOrderDate(ZonedDateTime.ofInstant(rejectionPaymentOrderDate.toInstant(), ZoneId.of("Europe/Paris")));

        // The guard avoids building the message's string form when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Send notifyPaymentOrderRejectedMessage message:{}", paymentOrderRejectedMessage);
        }
        // This hands off to MessageService's asynchronous send, so any JMS error is not reported
        // back to this caller.
        messageService.send(paymentOrderRejectedMessage, destination);
    }

}
