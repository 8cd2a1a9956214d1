/*
 * Payload for a rejected payment order. It holds the account mail address, the bill, the rejection
 * cause, label and date, the amount with tax and the billing date. The bill's month and type are
 * plain strings, so their format is whatever the sender puts in them.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

public class PaymentOrderRejectedMessageData implements InformationMessageData {

    private static final long serialVersionUID = -7238504279038402883L;

    @Getter
    @Setter
    private String mobilityAccountAdressMail;

    @Getter
    @Setter
    private String billId;

    @Getter
    @Setter
    private String rejectionPaymentOrderCause;

    @Getter
    @Setter
    private ZonedDateTime rejectionPaymentOrderDate;

    @Getter
    @Setter
    private String rejectionPaymentOrderLabel;

    @Getter
    @Setter
    private BigDecimal amountWithTax;

    @Getter
    @Setter
    private ZonedDateTime billingDate;

    @Getter
    @Setter
    private String billMonthDate;

    @Getter
    @Setter
    private String billType;

    /**
     * Exposes the private serialization constant through a static accessor.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Unlike the other payloads, this one prints amountWithTax inside single quotes.
        return "PaymentOrderRejectedMessageData{mobilityAccountAdressMailPayer='" + mobilityAccountAdressMail
                + "', billId='" + billId + "', rejectionPaymentOrderCause='" + rejectionPaymentOrderCause
                + "', rejectionPaymentOrderDate=" + rejectionPaymentOrderDate + ", rejectionPaymentOrderLabel='"
                + rejectionPaymentOrderLabel + "', amountWithTax='" + amountWithTax + "', billingDate=" + billingDate
                + ", billMonthDate='" + billMonthDate + "', billType='" + billType + "'}";
    }

}
