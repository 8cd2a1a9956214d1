/*
 * Message raised when a payment order is rejected, carrying payer identity, the rejected bill, the
 * rejection cause, date and label, and the bill's amount, billing date, month and type. getType
 * fixes its MessageType, which MessageWapper reads when wrapping it. Every setter stores its
 * argument unchanged, with no validation, so any field may be null.
 */
package fr.milevex.nsbf.opencell.dto.message.order;

import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageType;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

public class PaymentOrderRejectedMessage  implements GenericMessage {

    private static final long serialVersionUID = -7238504279038402883L;

    /**
     * Payer identity and contact fields are free strings, each set independently; nothing ties
     * them together or checks their format.
     */
    private String userReferencePayer;

    private String mobilityAccountIdPayer;

    private String mobilityAccountLastNamePayer;

    private String mobilityAccountFirstNamePayer;

    private String mobilityAccountAddressMailPayer;

    private String billId;

    /**
     * The rejection cause and label are plain strings. Only the rejection date is typed, as a
     * ZonedDateTime.
     */
    private String rejectionPaymentOrderCause;

    /**
     * ZonedDateTime is immutable, so returning the stored instance lets no caller alter this
     * message.
     */
    private ZonedDateTime rejectionPaymentOrderDate;

    private String rejectionPaymentOrderLabel;

    private BigDecimal amountWithTax;

    private ZonedDateTime billingDate;

    /**
     * The bill month is kept as text while billingDate is a full ZonedDateTime; no code here
     * derives one from the other.
     */
    private String billMonthDate;

    private String billType;

    /**
     * Static accessor to the serialization id; it does not depend on any instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getMobilityAccountLastNamePayer() {
        return mobilityAccountLastNamePayer;
    }

    public void setMobilityAccountLastNamePayer(String mobilityAccountLastNamePayer) {
        this.mobilityAccountLastNamePayer = mobilityAccountLastNamePayer;
    }

    public String getMobilityAccountFirstNamePayer() {
        return mobilityAccountFirstNamePayer;
    }

    public void setMobilityAccountFirstNamePayer(String mobilityAccountFirstNamePayer) {
        this.mobilityAccountFirstNamePayer = mobilityAccountFirstNamePayer;
    }

    public String getMobilityAccountAddressMailPayer() {
        return mobilityAccountAddressMailPayer;
    }

    public void setMobilityAccountAddressMailPayer(String mobilityAccountAddressMailPayer) {
        this.mobilityAccountAddressMailPayer = mobilityAccountAddressMailPayer;
    }

    public String getMobilityAccountIdPayer() {
        return mobilityAccountIdPayer;
    }

    public void setMobilityAccountIdPayer(String mobilityAccountIdPayer) {
        this.mobilityAccountIdPayer = mobilityAccountIdPayer;
    }

    public String getRejectionPaymentOrderCause() {
        return rejectionPaymentOrderCause;
    }

    public void setRejectionPaymentOrderCause(String rejectionPaymentOrderCause) {
        this.rejectionPaymentOrderCause = rejectionPaymentOrderCause;
    }

    public ZonedDateTime getRejectionPaymentOrderDate() {
        return rejectionPaymentOrderDate;
    }

    public void setRejectionPaymentOrderDate(ZonedDateTime rejectionPaymentOrderDate) {
        this.rejectionPaymentOrderDate = rejectionPaymentOrderDate;
    }

    public String getRejectionPaymentOrderLabel() {
        return rejectionPaymentOrderLabel;
    }

    public void setRejectionPaymentOrderLabel(String rejectionPaymentOrderLabel) {
        this.rejectionPaymentOrderLabel = rejectionPaymentOrderLabel;
    }

    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public void setAmountWithTax(BigDecimal amountWithTax) {
        this.amountWithTax = amountWithTax;
    }

    public ZonedDateTime getBillingDate() {
        return billingDate;
    }

    public void setBillingDate(ZonedDateTime billingDate) {
        this.billingDate = billingDate;
    }

    public String getBillMonthDate() {
        return billMonthDate;
    }

    public void setBillMonthDate(String billMonthDate) {
        this.billMonthDate = billMonthDate;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }


    public String getUserReferencePayer() {
		return userReferencePayer;
	}

	public void setUserReferencePayer(String userReferencePayer) {
		this.userReferencePayer = userReferencePayer;
	}

	public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    @Override
    public String toString() {
        // Lists every field. String values and amountWithTax are wrapped in single quotes, dates
        // are not, and a null field prints as null.
        return "PaymentOrderRejectedMessage{" +
        		"userReferencePayer='" + userReferencePayer + '\'' +
                ", mobilityAccountIdPayer='" + mobilityAccountIdPayer + '\'' +
                ", mobilityAccountLastNamePayer='" + mobilityAccountLastNamePayer + '\'' +
                ", mobilityAccountFirstNamePayer='" + mobilityAccountFirstNamePayer + '\'' +
                ", mobilityAccountAdressMailPayer='" + mobilityAccountAddressMailPayer + '\'' +
                ", billId='" + billId + '\'' +
                ", rejectionPaymentOrderCause='" + rejectionPaymentOrderCause + '\'' +
                ", rejectionPaymentOrderDate=" + rejectionPaymentOrderDate +
                ", rejectionPaymentOrderLabel='" + rejectionPaymentOrderLabel + '\'' +
                ", amountWithTax='" + amountWithTax + '\'' +
                ", billingDate=" + billingDate +
                ", billMonthDate='" + billMonthDate + '\'' +
                ", billType='" + billType + '\'' +
                '}';
    }

    /**
     * Always PAYMENT_ORDER_REJECTED whatever the field values; MessageWapper copies this into its
     * own type when it wraps the message.
     */
    @Override
    public MessageType getType() {
        return MessageType.PAYMENT_ORDER_REJECTED;
    }
}
