/*
 * Reports a change in dunning state, tagged DUNNING_STATUS_CHANGED, adding cause, new status,
 * effective date, amount and payment details to the identifiers from AbstractMessage. The fields
 * carry no SerializedName, so Gson uses the Java field names as JSON keys, and renaming a field
 * changes the wire format. Only dispatchDate goes through DateOnlyAdapter and is copied on get and
 * set. The other fields are stored and returned as given.
 */
package fr.milevex.nsbf.opencell.dto.message.dunning;

import com.google.gson.annotations.JsonAdapter;

import fr.milevex.nsbf.opencell.dto.message.AbstractMessage;
import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageType;
import fr.milevex.nsbf.opencell.dto.serdes.DateOnlyAdapter;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Date;

public class DunningStatusUpdateMessage extends AbstractMessage implements GenericMessage {

    private static final long serialVersionUID = 1048054154064522194L;

    /**
     * Set independently of rootCause. DunningCause.retrieveDunningCauseFromRejectReasonCodeEnum
     * can derive a cause from a reject code when both must agree.
     */
    private DunningCause cause;
    private DunningStatus status;
    /**
     * ZonedDateTime and BigDecimal are immutable, so, unlike the Date field, they need no
     * defensive copy.
     */
    private ZonedDateTime effectiveDate;
    private BigDecimal amountWithTax;

    /**
     * Only this field uses DateOnlyAdapter. The other fields keep whatever handling the Gson
     * instance applies by default.
     */
    @JsonAdapter(DateOnlyAdapter.class)
    private Date dispatchDate;
    /**
     * The detailed reject code behind the cause. toString prints it under the label fullCause.
     */
    private RejectReasonCode rootCause;
    private String paymentIdentification;
    private PaymentTypeDunning paymentType;
    private String paymentMeanNumber;

    public RejectReasonCode getRootCause() {
        return rootCause;
    }

    public void setRootCause(RejectReasonCode rootCause) {
        this.rootCause = rootCause;
    }

    public String getPaymentIdentification() {
        return paymentIdentification;
    }

    public void setPaymentIdentification(String paymentIdentification) {
        this.paymentIdentification = paymentIdentification;
    }

    public PaymentTypeDunning getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentTypeDunning paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentMeanNumber() {
        return paymentMeanNumber;
    }

    public void setPaymentMeanNumber(String paymentMeanNumber) {
        this.paymentMeanNumber = paymentMeanNumber;
    }

    public DunningCause getCause() {
        return cause;
    }

    public void setCause(DunningCause cause) {
        this.cause = cause;
    }

    public DunningStatus getStatus() {
        return status;
    }

    public void setStatus(DunningStatus status) {
        this.status = status;
    }

    public ZonedDateTime getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(ZonedDateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public void setAmountWithTax(BigDecimal amountWithTax) {
        this.amountWithTax = amountWithTax;
    }

    /**
     * Returns a new copy, or null when no dispatch date was set.
     */
    public Date getDispatchDate() {
        if (dispatchDate != null){
            return new Date(dispatchDate.getTime());
        }
        return null;
    }

    /**
     * Copies the argument. A null argument is ignored, so an existing dispatch date cannot be
     * cleared through this setter.
     */
    public void setDispatchDate(Date dispatchDate){
        if (dispatchDate != null){
            this.dispatchDate = new Date(dispatchDate.getTime());
        }
    }

    @Override
    public String toString() {
        // Prints dispatchDate in raw Date.toString form and rootCause under the label fullCause.
        // Unset fields appear as null.
        return "DunningStatusUpdateMessage{" +
                ", userReferenceHolder" + getUserReferenceHolder() +
                ", userReferencePayer" + getUserReferencePayer() +
                ", billId" + getBillId() +
                ", contractId" + getContractId() +
                ", cause=" + cause +
                ", status=" + status +
                ", effectiveDate=" + effectiveDate +
                ", amountWithTax=" + amountWithTax +
                ", dispatchDate=" + dispatchDate +
                ", fullCause=" + rootCause +
                ", paymentIdentification=" + paymentIdentification +
                ", paymentType=" + paymentType +
                ", paymentMeanNumber=" + paymentMeanNumber +
                '}';
    }

    @Override
    public MessageType getType() {
        // A constant tag, independent of status or cause.
        return MessageType.DUNNING_STATUS_CHANGED;
    }
}
